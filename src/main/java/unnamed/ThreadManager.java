/*
 * Singleton owning one cached thread pool whose threads come from PriorityThreadFactory. Tasks go
 * to that pool either as given or wrapped in PriorityRunnable. TrackedThread updates the two
 * counters under lock.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadManager {

	private static ThreadManager instance = new ThreadManager();
	private ExecutorService executor;

	Object lock = new Object();
	public int priorityThreadCount = 0;
	public int normalThreadCount = 0;
	
	private ThreadManager() {

		// A cached pool creates threads on demand and reuses idle ones, so the counter tracks
		// threads created rather than tasks run.
		this.executor = Executors.newCachedThreadPool(new PriorityThreadFactory());
	}

	public static ThreadManager getInstance() {

		return instance;
	}
	
	/**
	 * The synchronized keyword only serializes submission; tasks still run concurrently on pool
	 * threads.
	 */
	public final synchronized void execute(Runnable instance) {
		
		this.executor.execute(instance);
	}
	
	public final synchronized void executeWithPriority(Runnable instance, boolean highPriority) {
		
		// Always runs at background priority, whatever highPriority says.
		this.executor.execute(new PriorityRunnable(this, true, instance));
	}

}
