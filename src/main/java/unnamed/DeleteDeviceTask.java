/*
 * Finishes deleting a lock or gateway after the device-side delete task has ended, and reports the
 * outcome through a DeleteCallback. DeleteTaskResultCallback and DeleteTaskErrorCallback queue
 * runnables on ThreadManager that call handleDeleted or deliverFailure. handleDeleted first clears
 * the device's local files. If the device's synced or reported flag is false, it then removes the
 * device from UnreportedDeviceManager; otherwise it sends a sync request through HttpClient and
 * maps the reply to a result code.
 */
package unnamed;

import android.content.Context;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.DeviceHandle;

public class DeleteDeviceTask
        extends MessageBase
{
    static final String logTag = "gg";
    public Context context;
    /**
     * Supplies the package name used to find the local files to clear.
     */
    LockSdk lockProvider;

    public DeleteDeviceTask(Context context, LockSdk lockProvider)
    {
        this.context = context;
        this.lockProvider = lockProvider;
    }

    // Cleans up local files, then removes the lock or gateway locally or on the server.
    void handleDeleted(DeleteDeviceTask.DeleteCallback listener, LockBase lockInfo)
    {
        // A failure while clearing files is only logged, so the local or server removal below
        // still runs.
        if ((lockInfo != null) && (lockInfo != null))
        {
            try
            {
                String packageName = lockProvider
                        .getPackageName();

                LocalFileCleaner
                        .clearLocalFiles(context, packageName, lockInfo);
            }
            catch (Exception e)
            {
                Logger.warn(logTag,
                        "Error when handle deleted lock: " + e.getMessage());
            }
        }

        if (lockInfo instanceof SyncedLockInfo)
        {
            if ((lockInfo != null) && (lockInfo instanceof SyncedLockInfo))
            {
                LockManager.getInstance();
                LockManager.getDefaultInfo();

                SyncedLockInfo synced = (SyncedLockInfo) lockInfo;
                // A lock not yet synced is removed only from UnreportedDeviceManager's store, with
                // no server call. A false return from delete gives code 4 and a true return gives
                // code 0.
                if (!synced.synced)
                {
                    boolean saved = UnreportedDeviceManager.getInstance()
                            .delete(context, lockInfo);
                    if (!saved)
                        listener.onResult(4, 0, "Fail to delete local lock info.", null);
                    else
                        listener.onResult(0, 0, "SUCCESS", null);
                }
                else
                {
                    LockSyncRequest syncRequest = new LockSyncRequest(synced);
                    // The request runs and returns its response on the current thread. A null
                    // response becomes code 1 with the network-not-ready message. A non-OK server
                    // code becomes code 3, carrying that server code and its display message. An
                    // OK response becomes code 0.
                    LockSyncResponse syncResponse = ((LockSyncResponse) new HttpClient(syncRequest).execute());
                    if (syncResponse == null)
                    {
                        listener.onResult(1, 0,
                                ErrorMessages.getMessage("CommonNetworkNotReady"), null);
                    }
                    else if (syncResponse.getCode() != HttpResponseCodes.responseOk)
                    {
                        String displayMessage = syncResponse.getDisplayMessage(context);

                        listener.onResult(3, syncResponse.getCode(),
                                displayMessage, null);
                    }
                    else
                    {
                        listener.onResult(0, 0, "SUCCESS", null);
                    }
                }
            }
            else
            {
                listener.onResult(1, 0, "No lock core information", null);
            }

        }

        if (lockInfo instanceof Gateway)
        {
            if ((lockInfo != null) && (lockInfo instanceof Gateway))
            {
                LockManager.getInstance();
                LockManager.getDefaultInfo();

                Gateway gateway = (Gateway) lockInfo;
                // Same decision as the lock branch, but with the gateway's reported flag and a
                // SyncRequest; only the code 4 message names a gateway.
                if (!gateway.reported)
                {
                    boolean saved = UnreportedDeviceManager.getInstance()
                            .delete(context, lockInfo);
                    if (!saved)
                    {
                        listener.onResult(4, 0, "Fail to delete local gateway info.", null);
                    }
                    else
                    {
                        listener.onResult(0, 0, "SUCCESS", null);
                    }
                }
                else
                {
                    SyncRequest syncRequest = new SyncRequest(gateway);
                    SyncResponse syncResponse = ((SyncResponse) new HttpClient(syncRequest).execute());
                    if (syncResponse == null)
                    {
                        listener.onResult(1, 0,
                                ErrorMessages.getMessage("CommonNetworkNotReady"), null);
                    }
                    else if (syncResponse.getCode() != HttpResponseCodes.responseOk)
                    {
                        String displayMessage = syncResponse.getDisplayMessage(context);

                        listener.onResult(3, syncResponse.getCode(),
                                displayMessage, null);
                    }
                    else
                    {
                        listener.onResult(0, 0, "SUCCESS", null);
                    }
                }
            }
            else
            {
                listener.onResult(1, 0, "No gateway core information", null);
            }
        }
    }

    /**
     * Path taken when the device-side delete task fails: code 1 with that task's status code and
     * message, and no handle.
     */
    void deliverFailure(DeleteDeviceTask.DeleteCallback listener, int statusCode, String message)
    {
        listener.onResult(1, statusCode, message, null);
    }

    /**
     * The statusCode values this class sends are 0 for success, 1 for task or network failure, 3
     * for a server rejection and 4 for a local store failure, and handle is null in every call
     * here.
     */
    public abstract interface DeleteCallback
    {
        void onResult(int statusCode, int errorCode, String message, DeviceHandle handle);
    }
}
