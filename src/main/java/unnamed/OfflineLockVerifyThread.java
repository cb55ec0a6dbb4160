/*
 * Runs a background loop that works through queued offline locks from LocalOfflineLockStore while
 * the network is up. Each pass takes one lock id, asks the server to verify its guest key, and
 * removes, requeues or expires the lock based on the reply. It then lets MemoryMonitor refresh on
 * its own interval. state is 0 when idle and start moves it to 1; the loop ends only when another
 * writer sets it to 2, after which run resets it to 0.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import com.sellaren.ulocksdk.ErrorMessages;
import com.sellaren.ulocksdk.util.NetworkUtils;

public final class OfflineLockVerifyThread extends TrackedThread {
    /**
     * volatile, so a stop request written by another thread is seen at the next loop check.
     */
    public volatile int state = 0;
    private Context context;

    public OfflineLockVerifyThread(Context context) {
        super(false);
        this.context = context;
    }

    @Override
    public final void run() {
        // 10 is Android's background thread priority.
        android.os.Process.setThreadPriority(10);
        while (this.state != 2) {
            try {
                if (!NetworkUtils.isNetworkAvailable(this.context)) {
                    // Thread.sleep can throw InterruptedException. The catch below then sleeps
                    // with SystemClock.sleep, which ignores interrupts, so an interrupt does not
                    // end the loop.
                    Thread.sleep(10000L);
                    continue;
                }
                DeviceConfig.updateConfig(this.context, false);
                LocalOfflineLockStore store = LocalOfflineLockStore.getInstance();
                // The store loads its locks lazily, on the first pass that finds the network
                // available.
                if (!store.loaded) {
                    store.loadLocalLocks();
                }

                // Verify one queued offline lock per pass; failed ones go back to the queue
                String lockId;
                synchronized (store.listLock) {
                    lockId = store.pendingLocks.pollFirst();
                }
                if (lockId != null) {
                    String verifyCode;
                    synchronized (store.countLock) {
                        verifyCode = store.verifyCodes.get(lockId);
                    }
                    // An id without a verify code is not put back, so it leaves the queue.
                    if (verifyCode != null && !"".equals(verifyCode)) {
                        VerifyGuestRequest request = new VerifyGuestRequest(lockId, verifyCode);
                        VerifyGuestResponse response = (VerifyGuestResponse) new HttpClient(request).execute();
                        if (response == null) {
                            Logger.error(LocalOfflineLockStore.TAG, "No Guest ekey response, " + store);
                            synchronized (store.listLock) {
                                // A missing reply puts the id at the end of the queue, so the
                                // other queued locks are tried first.
                                store.pendingLocks.addLast(lockId);
                            }
                        } else if (response.ack == HttpResponseCodes.guestKeyExpired) {
                            // This branch is tested before the general non-OK branch, so an
                            // expired key is removed instead of requeued forever. The ack is
                            // compared with the field's current value, which is 40 after
                            // HttpResponseCodes initializes, not 1301.
                            Logger.warn(LocalOfflineLockStore.TAG, "Guest key is expired, " + store);
                            String expiredMessage = String.format(ErrorMessages.getMessage("LockExpired"), lockId);
                            MessageNotifier.getInstance().showMessage(expiredMessage);
                            store.removeOfflineLock(lockId);
                            synchronized (store.listLock) {
                                store.pendingSet.remove(lockId);
                            }
                            DeviceRegistry.getInstance();
                            SessionManager.getInstance().refreshLockList();
                        } else if (response.ack != HttpResponseCodes.responseOk) {
                            String errorMessage = "Errors when retriving guest key: " + response.message;
                            Logger.warn(LocalOfflineLockStore.TAG, errorMessage + ", " + store);
                            synchronized (store.listLock) {
                                store.pendingLocks.addLast(lockId);
                            }
                        } else {
                            store.removeOfflineLock(lockId);
                            synchronized (store.listLock) {
                                store.pendingSet.remove(lockId);
                            }
                        }
                    } else {
                        Logger.warn(LocalOfflineLockStore.TAG, "No info for verifying offline locks: " + lockId);
                    }
                }
                MemoryMonitor syncManager = MemoryMonitor.getInstance();
                Context currentContext = this.context;
                // The refresh runs once more than checkIntervalMs have passed since lastCheckTime.
                // lastCheckTime is set before refreshMemoryInfo, so a sync that throws is not retried until
                // the next interval.
                if (currentContext != null && syncManager.lastCheckTime + syncManager.checkIntervalMs < System.currentTimeMillis()) {
                    syncManager.lastCheckTime = System.currentTimeMillis();
                    syncManager.refreshMemoryInfo(currentContext);
                    // Example: 7,200,000 ms of elapsed realtime gives 2 hours; the integer
                    // division truncates.
                    syncManager.uptimeHours = SystemClock.elapsedRealtime() / 3600000L;
                }
                Thread.sleep(10000L);
            } catch (Exception e) {
                e.printStackTrace();
                SystemClock.sleep(10000L);
            }
        }
        this.state = 0;
        super.run();
    }

    @Override
    public final synchronized void start() {
        if (this.state != 0) {
            // A call while state is 1 or 2 returns without starting the thread.
            return;
        }
        this.state = 1;
        super.start();
    }
}
