/*
 * Thread that counts itself in ThreadManager: it increments a counter under manager.lock when
 * constructed and decrements one in finalize. The two-argument constructor, used by
 * PriorityThreadFactory, counts into priorityThreadCount, and the one-argument constructor counts
 * into normalThreadCount.
 */
package unnamed;

public class TrackedThread extends Thread {

	private boolean daemon = false;

	public TrackedThread(boolean daemon, Runnable target) {

		super(target);
		this.daemon = true;

		ThreadManager manager = ThreadManager.getInstance();
		synchronized (manager.lock) {
			manager.priorityThreadCount++;
		}
	}
	
	public TrackedThread(boolean daemon) {

		super();

		ThreadManager manager = ThreadManager.getInstance();
		synchronized (manager.lock) {
			manager.normalThreadCount++;
		}
	}

	/**
	 * Runs only when the garbage collector reclaims the thread object, at an unspecified time, so
	 * the counts can stay high after threads end. The daemon field selects which counter is
	 * decremented.
	 */
	@Override
	protected void finalize() throws Throwable {

		if (this.daemon) {
			ThreadManager manager = ThreadManager.getInstance();
			synchronized (manager.lock) {
				manager.priorityThreadCount--;
			}
		} else {
			ThreadManager manager = ThreadManager.getInstance();
			synchronized (manager.lock) {
				manager.normalThreadCount--;
			}
		}

		super.finalize();
	}

}
