/*
 * Runs a background Android service whose one worker thread repeatedly takes lock tasks from the
 * scheduler, connects to each task's device, runs the task and reports failures. onCreate starts
 * the worker, onStartCommand wakes it early from its logged-out wait through the shared lock
 * object, and onDestroy sets its state to 2 so the loop ends after the pass in progress. Each pass
 * checks login, sets the scan flags from the retry count, and sleeps 250 ms while the connection
 * limit is reached, the BLE monitor reports recent activity or no task is queued. Otherwise it
 * handles one task end to end. The worker shares currentTask, initialized and lock with the
 * service through its captured service reference.
 */
package com.sellaren.ulocksdk.core.uart;

import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.sellaren.ulocksdk.ErrorMessages;

import unnamed.AbstractLockInfo;
import unnamed.BaseDevice;
import unnamed.BaseErrorResult;
import unnamed.BleConnectionMonitor;
import unnamed.BusyWaitTask;
import unnamed.DeviceConfig;
import unnamed.ErrorStatReporter;
import unnamed.LockBase;
import unnamed.LockConfigManager;
import unnamed.LockTask;
import unnamed.Logger;
import unnamed.ManualUnlockable;
import unnamed.SessionManager;
import unnamed.TaskScheduler;
import unnamed.TrackedThread;
import unnamed.UartConnection;
import unnamed.Version;

/**
 * The background service for executing tasks of the specific lock type.
 * 本地蓝牙连接服务，具体的连接和指令发送在TaskExecutor中 
 */
public class UartLockTaskService extends UartBaseService {
	
	// LogTAG
	private static final String TAG = "UartLockTaskService";

	// 绑定时返回给调用方的 Binder
	private final IBinder binder = new LocalBinder();
	
	// 锁任务(连接门锁+发送操作)执行者
	private TaskExecutor taskExecutor = new TaskExecutor();
	
	// 服务启动第一次为false TaskExecutor 线程 首次启动时 为 false
	private boolean initialized = false;
	
	// 用于等待 / 唤醒执行线程的锁对象
	private Object lock = new Object();
	
	// Last executing lock task
	private LockTask currentTask;
	
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info(TAG, "UartLockTaskService onCreate, starting UartTaskExecutor...");
        // The worker starts as soon as the service is created, before any bind or start command
        // arrives; onStartCommand only wakes it, it never starts it.
        taskExecutor.start();// 启动锁任务执行线程
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.info(TAG, "onStartCommand...");
        // 唤醒线程
        synchronized (lock) {
            // notify only has an effect if the worker is waiting in its logged-out branch; if it
            // is not, the signal is lost and the worker carries on with its current pass.
            lock.notify();
        }

        // START_STICKY asks the system to recreate the service after it is killed, and the new
        // instance's onCreate starts a fresh worker.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        Logger.info(TAG, "UartLockTaskService onBind");
        // Every bind gets the same LocalBinder, which declares no methods of its own.
        return binder;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Logger.info(TAG, "UartLockTaskService onUnbind");
        return super.onUnbind(intent);
    }
	
    @Override
    public void onDestroy() {
        // 2: 停止执行线程
        taskExecutor.state = 2;

        // Setting state to 2 does not interrupt the worker, so a task that is connecting or
        // running finishes first and the loop stops only at its next condition check.
        System.out.println("UartLockTaskService is destroying...");

        super.onDestroy();
    }	
    
    /**
     * Record the failure of a task as an error statistic.
     */
    public static void reportTaskResult(final BaseDevice device, final int successFlag, final LockTask task) {
        // Gathers user, session, device and app-build details and queues one BaseErrorResult;
        // successFlag is the errorCode from the worker, 1 for weak signal or a just-started BLE
        // stack and 2 otherwise.
        final String userId = SessionManager.getInstance().userId;
        final String model = DeviceConfig.getDeviceModel();
        final String osVersion = DeviceConfig.getOsVersion();
        // Channel and full version are joined with a hyphen, so a channel "C" and version "1.2"
        // give "C-1.2".
        final String appVersion = Version.getChannel() + "-" + Version.getFullVersion();
        final byte[] broadcastedId;
        // Only LockBase devices carry a broadcast code; any other device type reports null in that
        // slot.
        if (device instanceof LockBase) {
            final LockBase basicLockInfo = (LockBase) device;
            broadcastedId = basicLockInfo.getBroadcastCode();
        } else {
            broadcastedId = null;
        }
        final String sessionKey = SessionManager.getInstance().sessionId;
        final String deviceId = device.getIdString();

        // The task's status message, set by the worker just after the connection attempt, puts
        // that attempt's connection event log into the record along with the task's creation time.
        BaseErrorResult errorResult = new BaseErrorResult(userId, model, osVersion, appVersion, broadcastedId, deviceId, successFlag, task.getStatusMessage(), task.createdAt);
        ErrorStatReporter.getInstance().addErrorStat(errorResult);
    }	
    
	/**
	 * 锁任务的执行者：轮询任务，连接设备并执行任务
	 */
	public final class TaskExecutor extends TrackedThread {

		// 状态监测 0: 未运行 1: 运行中 2: 停止
		volatile int state = 0;
		
		// LockTaskService：：this
		private UartLockTaskService service;
		
		public TaskExecutor() {
		    super(false);
		    // Captures the outer service so the thread reads and writes its currentTask,
		    // initialized and lock fields.
		    service = UartLockTaskService.this;
		}

		// 线程入口
		@Override
		public final void run() {

			if (Logger.isDebugEnabled()) {
				Logger.info(TAG, "UartTaskExecutor is running, SDK: " + Build.VERSION.SDK_INT);
			}

			// state is volatile, so the 2 written by onDestroy on the main thread is seen at this
			// loop's next condition check.
			state = 1;
			
			// 这个while 循环负责 发送连接与 发送指令
			while (state != 2) {

				// 检测用户是否还长期保持已登录 状态
				if (!SessionManager.getInstance().isLoggedIn(service)) {
				
					Logger.warn(TAG, "Application is not login, wait 1 min...");
					
					// 等待60秒 / 被 onStartCommand 唤醒
					try {
						synchronized (service.lock) {
							// Waits up to 60 seconds or until onStartCommand notifies, then
							// re-checks login; any exception, InterruptedException included, is
							// swallowed so the loop keeps going.
							service.lock.wait(60 * 1000);
						}
					} catch (Exception e) {}
					
					continue;
				}

				// 刷新 SessionID
				SessionManager.getInstance().refreshSession();
				// 重试次数，逻辑相关联 
				final int retryCount = DeviceConfig.getRetryCount();
				
				//*****************************************************
				//*****   1 决定 是否开启线程扫描状态    
				//*****************************************************
				if (retryCount == 2) {
					
					// A retry count of exactly 2 sets both scan flags to true before a task is
					// fetched; any other value sets both to false, and the same rule is applied
					// again once a task has been taken.
					if (Logger.isDebugEnabled()) {
						Logger.debug(TAG, "Disable device scan restarting before getting next device task...");
					}
					// 更新两个标志位，恢复默认的扫描状态
					LockConfigManager.getInstance().setFlags(true, true);
					
				} else {
					
					if (Logger.isDebugEnabled()) {
						Logger.debug(TAG, "Disable device scan before getting next device task...");
					}
					// 更新标志位，取消默认扫描状态
					LockConfigManager.getInstance().setFlags(false, false);
				}
				
				// Determine whether current service is available
				//*****************************************************
				//*****   2  决定 是否开启线程进行连接    
				//*****************************************************
				boolean isBusy = service.isConnectionLimitReached();
				if (Logger.isDebugEnabled()) {
					Logger.debug(TAG, "UartLockTaskService is busy? " + isBusy);
				}
				
				// 当前的连接线程个数 是否到了本服务所能提供的顶端
				if (service.isConnectionLimitReached()) {
					//线程顶端 则休眠 
					if (Logger.isDebugEnabled()) {
						Logger.debug(TAG, "Enable device scan for a new device task...");
					}
					// At the connection limit, both scan flags go back to true before the 250 ms
					// back-off, and the next pass starts again from the login check.
					LockConfigManager.getInstance().setFlags(true, true);
					
					if (Logger.isDebugEnabled()) {
						Logger.info(TAG, "UartLockTaskService is busy, sleep 250 ms...");
					}
					
			        try {
			            Thread.sleep(250);
			        } catch (Exception e) {}	
			        
					continue;
				}
				//*****************************************************
				//*****   2    end
				//*****************************************************
					
				
				// 蓝牙正在重启时 等待
				if (Logger.isDebugEnabled()) {
					Logger.debug(TAG, "Check whether BLE is restarting, thread: " + this);
				}
				// While the BLE monitor reports recent activity, no task is taken from the
				// scheduler; the worker retries every 250 ms until the report clears.
				if (BleConnectionMonitor.getInstance().isRecentlyActive()) {
					
					if (Logger.isDebugEnabled()) {
						Logger.info(TAG, "Ble is restarting, sleep 250 ms...");
					}
					
					try {
			            Thread.sleep(250);
			        } catch (Exception e) {}		
			        
					continue;
				}

				//*****************************************************
				//*****   3     关键点 拿到当前锁操作的任务      
				//*****************************************************
				service.currentTask = TaskScheduler.getInstance().pollTask(service);
				
				if (Logger.isDebugEnabled()) {
					Logger.debug(TAG, "UartTaskExecutor is fetching a new task, task: " + service.currentTask);
				}
				
				// With nothing queued, scanning flags are restored and the scheduler is polled
				// again after 250 ms, so an idle worker polls at most four times a second.
				if (service.currentTask == null) {
					
					if (Logger.isDebugEnabled()) {
						Logger.debug(TAG, "Enable device scan for a new lock task...");
					}
					// 更新两个标志位，恢复默认的扫描状态
					LockConfigManager.getInstance().setFlags(true, true);

					if (Logger.isDebugEnabled()) {
						Logger.debug(TAG, "Waiting for next lock task, sleep 250 ms...");
					}

					try {
			            Thread.sleep(250);
			        } catch (Exception e) {}									
				} else {// 拿到了 当前要执行的具体任务
					
					if (Logger.isDebugEnabled()) {
						Logger.info(TAG, "Handling a new device task: " + service.currentTask);
					}
					// 连接对象 包装体，
					BaseDevice device = service.currentTask.getDevice();
					// 错误检查
					if (device == null) {
						Logger.error(TAG, "No device information for the executing task: " + service.currentTask);
						
						continue;
					}
					final LockTask task = service.currentTask;
					
					// 对任务的执行情况 再次检测
					if (service.currentTask instanceof ManualUnlockable && device instanceof AbstractLockInfo) {
						// Manual-unlock tasks on lock devices are dropped without any failure
						// notice when the lock was just unlocked or is being configured;
						// currentTask is cleared before continuing.
						AbstractLockInfo shipData = (AbstractLockInfo) device;
						
						// Skip current task when lock has been unlocked recently.
						if (shipData.isRecentlyUnlocked()) {
							if (Logger.isDebugEnabled()) {
								Logger.verbose(TAG, "The device has been unlocked recently: " + device.getKey() + ", skip task: " + service.currentTask);
							}
							
							// 错误消除 不执行允许这个任务, 就放置为 null
							service.currentTask = null;
							
							continue;
						}
						
						// Skip current task when lock is configuring.
						if (shipData.isConfiguring()) {
							if (Logger.isDebugEnabled()) {
								Logger.info(TAG, "The device is configuring: " + device.getKey());
							}
							
							service.currentTask = null;
							
							continue;
						}
					}
					
					// 继续 执行环境的设置 
					if (retryCount == 2) {
						if (Logger.isDebugEnabled()) {
							Logger.debug(TAG, "Disable device scan restarting for executing task: " + service.currentTask);
						}
						// 更新两个标志位，恢复默认的扫描状态
						LockConfigManager.getInstance().setFlags(true, true);
						
					} else {
						
						if (Logger.isDebugEnabled()) {
							Logger.debug(TAG, "Disable device scan for executing task: " + service.currentTask);
						}
						// 更新标志位，取消默认扫描状态
						LockConfigManager.getInstance().setFlags(false, false);
					}						
					
					// Initialize the Bluetooth Connection Service.
					if (!service.initialized) {
						if (Logger.isDebugEnabled()) {
							Logger.debug(TAG, "Initializing the UartLockTaskService...");
						}
						// Bluetooth setup runs on the first task that gets this far and is retried
						// on every later task until it succeeds; once true, initialized is not
						// reset in this loop. A failure notifies the task with code 139 and the
						// service's errorMessage, then drops the task.
						service.initialized = service.initBluetooth();
						if (!service.initialized) {
							Logger.error(TAG, "Failed when initializing the UartLockTaskService!");
							service.currentTask.notifyFailure(139, null, service.errorMessage);
							
							// 当这次操作 环境 不合格，就忽略当前操作
							service.currentTask = null;
							
							continue;
						}							
					}
					
					// Wait if current Bluetooth device is busy.
					if (service.currentTask instanceof BusyWaitTask) {
						((BusyWaitTask) service.currentTask).waitIfBusy();
					}
					
					// Prepare the environment settings.
					boolean isPrepared = service.currentTask.prepare(service);
					if (!isPrepared) {
						
						Logger.warn(TAG, "Failed to prepare task.");
						
						continue;
					}
					
					// Create Bluetooth Connection
					if (Logger.isDebugEnabled()) {
						Logger.verbose(TAG, "Connecting to ", device.getName(), "[", device.getIdString(),"] for task: ", service.currentTask.toString());
					}
			
					// A null connection is reported with code 140, with the service's error
					// message inserted into the "UartTaskFailToCreateConnection" template.
					UartConnection connection = service.connect(device, service.currentTask, retryCount);
					if (connection == null) {
						Logger.info(TAG, "Connecting to device ", device.getName(), "[", device.getIdString(), "] failed!");
				
						String errorMessage = String.format(ErrorMessages.getMessage("UartTaskFailToCreateConnection"), service.getErrorMessage());
						service.currentTask.notifyFailure(140, null, errorMessage);
				
						continue;
					}
					
					// connect() makes the actual link attempt; its result chooses between running
					// the task and the failure path, and both paths end with disconnect and close
					// below.
					boolean isBleConnected = connection.connect();
					if (Logger.isDebugEnabled()) {
						Logger.verbose(TAG, "Finish waiting, device is connected? ", isBleConnected + "", ", task: ", service.currentTask.toString());
					}
			
					// 当前任务状态
					StringBuilder statusMessage = new StringBuilder(512);
					// Fields are joined with semicolons, for example
					// "<class>;<description>;<id>;2;<event log>", and stored before the outcome is
					// known so reportTaskResult can include the connection log.
					statusMessage.append(service.currentTask.getClass().getSimpleName()).append(";").append(service.currentTask.getDescription()).append(";").append(device.getIdString()).append(";").append(DeviceConfig.getRetryCount()).append(";").append(connection.eventLog.toString());
					service.currentTask.setStatusMessage(statusMessage.toString());
			
					if (Logger.isDebugEnabled()) {
						Logger.info(TAG, "Connection statistics: " + connection.eventLog.toString());
					}
			
					if (isBleConnected) {
				
						// Logic of executing task.
						if (Logger.isDebugEnabled()) {
							Logger.debug(TAG, "Clear cache before executing task.");
						}
						// Clearing the receive buffer first stops bytes left over from earlier
						// traffic from being read as replies to this task's commands.
						connection.clearReceiveBuffer();

						boolean isSuccess = service.currentTask.runTask(service, connection);
						if (isSuccess) {
							// 执行成功，清零连接错误计数
							BleConnectionMonitor monitor = BleConnectionMonitor.getInstance();
							// errorCount is reset under monitor.scanLock, the lock onConnectionError uses
							// for it.
							synchronized (monitor.scanLock) {
								// Only a successful runTask resets the count; a failed runTask
								// leaves it unchanged, and a failed connect goes to
								// onConnectionError instead.
								monitor.errorCount = 0;
							}
						}
				
					} else {
				
						// Notify failure for current task.
						Logger.info(TAG, "Connecting to device ", device.getName(), "[", device.getIdString(), "] failed!");
						BleConnectionMonitor.getInstance().onConnectionError();
				
						int errorCode = 2;
						String errorMessage = ErrorMessages.getMessage("UartTaskFailToConnectDevice");
						
						Long seconds = BleConnectionMonitor.getInstance().secondsSince(System.currentTimeMillis()); 
						// The task itself always gets code 140; errorCode only goes to the
						// statistic. For example, rssi -95 or 0 gives 1 with the weak-signal
						// message, rssi -70 with 12 seconds from secondsSince gives 1 with the
						// just-started message, and rssi -70 with null or 30 seconds keeps 2.
						if (connection.rssi == 0 || connection.rssi < -90) {
							errorCode = 1;
							errorMessage = ErrorMessages.getMessage("UartTaskFailToConnectRssiTooWeak");
						} else if (seconds != null && seconds.longValue() < 20) {
							errorCode = 1;
							errorMessage = ErrorMessages.getMessage("UartTaskFailToConnectBleJustStarted");
						}
						
						// Each message template takes the service's error message as its single
						// format argument.
						errorMessage = String.format(errorMessage, service.getErrorMessage());
						service.currentTask.notifyFailure(140, null, errorMessage);
						
						// Record task failure statistic.
				        reportTaskResult(device, errorCode, service.currentTask);
					}
			
					//*** 关键 断掉连接/ 重新启动扫描 ***//
					connection.disconnect(0L);
					connection.close();
					
					Logger.info(TAG, "BLE scan must restart.");
					// Every task that reaches a connection, whether it succeeded or failed, ends
					// by forcing the scan service to restart scanning.
					UartLockScanService.mustRestartScan();
			
					// Clearing currentTask marks that no task is in progress until the next poll.
					service.currentTask = null;
				}
			}
			
			// After the loop ends, all of the service's connections are closed, state goes back to
			// 0, and TrackedThread's own run is called last.
			service.closeAllConnections();
			
			state = 0;
			Logger.info(TAG, "UartTaskExecutor is stopped...");
			
			super.run();
		}			
	}	
	
    //---服务连接中间件对象-------------------------------------------------------------/    
    public final class LocalBinder extends Binder {

    }
}
