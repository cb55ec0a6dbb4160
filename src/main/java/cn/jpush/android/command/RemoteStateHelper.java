/*
 * Queries the current status and flag values through Constants.remoteService, and switches to
 * LocalStatusFallback when the call throws a NullPointerException. After a RemoteException each
 * method logs it, prints the stack trace and returns 0 for the int queries or false for the
 * boolean checks.
 */
package cn.jpush.android.command;

import android.os.RemoteException;

import cn.jpush.android.Constants;
import cn.jpush.android.http.Logger;

public final class RemoteStateHelper {
    public static int getCurrentStatus() {
        try {
            return Constants.remoteService.getCurrentStatus();
        } catch (RemoteException e) {
            Logger.warn();
            e.printStackTrace();
        } catch (NullPointerException e) {
            Logger.verbose();

            return LocalStatusFallback.getCurrentStatus();
        }

        // Only a RemoteException reaches here, so callers cannot tell this 0 from a real status of
        // 0.
        return 0;
    }

    public static boolean checkStatus(int status) {
        try {
            return Constants.remoteService.checkStatus(status);
        } catch (RemoteException e) {
            Logger.warn();
            e.printStackTrace();
        } catch (NullPointerException e) {
            Logger.verbose();

            return LocalStatusFallback.checkStatus(status);
        }

        // After a RemoteException the answer is false whatever status was asked about.
        return false;
    }

    public static int getCurrentFlags() {
        try {
            return Constants.remoteService.getCurrentFlags();
        } catch (RemoteException e) {
            Logger.warn();
            e.printStackTrace();
        } catch (NullPointerException e) {
            Logger.verbose();

            return LocalStatusFallback.getCurrentFlags();
        }

        return 0;
    }

    public static boolean checkFlags(int flag) {
        try {
            return Constants.remoteService.checkFlags(flag);
        } catch (RemoteException e) {
            Logger.warn();
            e.printStackTrace();
        } catch (NullPointerException e) {
            Logger.verbose();

            return LocalStatusFallback.checkFlags(flag);
        }

        return false;
    }
}
