/*
 * Runs a task after optionally lowering the current thread to background priority.
 */
package unnamed;

final class PriorityRunnable implements Runnable {

	private boolean priority;
	private Runnable task;
	
	PriorityRunnable(ThreadManager executor, boolean priority, Runnable task) {
		
		this.priority = priority;
		this.task = task;
	}
	
	public final void run() {
		
		if (this.priority) {
			// The change applies to the pool thread and stays in effect for later tasks run on the
			// same reused thread.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		}
		
		task.run();
	}
}
