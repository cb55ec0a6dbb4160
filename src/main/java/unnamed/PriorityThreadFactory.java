/*
 * Creates a TrackedThread through its two-argument constructor, so each new pool thread increments
 * priorityThreadCount.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class PriorityThreadFactory implements ThreadFactory {
	
	public final Thread newThread(Runnable instance) {
		
		return new TrackedThread(true, instance);
	}
}
