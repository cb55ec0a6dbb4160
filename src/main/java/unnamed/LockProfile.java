/*
 * Each instance's retryCount starts at 2, whatever the constructor receives.
 */
package unnamed;

public final class LockProfile {
    public int retryCount = 2;

    public LockProfile(String modelType, String lockType, int retryCount, boolean firstOption, boolean secondOption) {
        "null".equals(lockType);
    }
}
