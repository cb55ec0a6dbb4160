package cn.jpush.android;

import android.os.RemoteException;

/**
 * Settings and state kept by the push service's own process, reached over binder. While it is
 * not bound (Constants.remoteService is null) callers fall back to this process's copies.
 */
public interface RemoteStore {

    void putInt(String key, int value) throws RemoteException;

    void putLong(String key, long value) throws RemoteException;

    void putString(String key, String value) throws RemoteException;

    void putBoolean(String key, boolean value) throws RemoteException;

    int getInt(String key, int defaultValue) throws RemoteException;

    long getLong(String key, long defaultValue) throws RemoteException;

    String getString(String key, String defaultValue) throws RemoteException;

    boolean getBoolean(String key, boolean defaultValue) throws RemoteException;

    int getCurrentStatus() throws RemoteException;

    boolean checkStatus(int status) throws RemoteException;

    int getCurrentFlags() throws RemoteException;

    boolean checkFlags(int flag) throws RemoteException;
}
