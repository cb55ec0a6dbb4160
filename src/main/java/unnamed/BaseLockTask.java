/*
 * Abstract LockTask that only passes the device to its parent constructor.
 */
package unnamed;

/**
 * 抽象"锁"的任务
 */
public abstract class BaseLockTask extends LockTask {

    public BaseLockTask(BaseDevice d) {
        super(d);
    }
}
