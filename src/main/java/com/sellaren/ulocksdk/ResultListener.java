package com.sellaren.ulocksdk;

/**
 * This is a listener to get the result of an operation.
 */
public interface ResultListener {
    /**
     * This is called when an operation is finished.
     *
     * @param res
     *      The result instance.
     */
    public void onResult(LockResult res);
}
