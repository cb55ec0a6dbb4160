package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TaskScheduler {

    private static final String logTag = TaskScheduler.class.getSimpleName();

    private static TaskScheduler instance = new TaskScheduler();

    private HashMap<String, TaskHolder> itemsByDevice;
    private ArrayList<TaskHolder> mTaskList;
    private int mCurrentIndex;
    private HashMap<String, TaskHolder> activateItems;
    private boolean mInitialized;
    private String lastMessage;
    private Object lock;

    private TaskScheduler() {
        itemsByDevice = null;
        mTaskList = null;
        mCurrentIndex = -1;
        activateItems = null;
        mInitialized = false;
        lock = new Object();
    }

    public final synchronized String getLastMessage() {
        return lastMessage;
    }

    public static TaskScheduler getInstance() {
        return instance;
    }

    /**
     * Constructs a new task list from the registered devices, keeping the existing item of a
     * device where there is one.
     */
    public final synchronized boolean buildTaskList() {
        List<BaseDevice> deviceToScan = new ArrayList<BaseDevice>();
        deviceToScan.addAll(DeviceRegistry.getInstance().getLocks());
        deviceToScan.addAll(DeviceRegistry.getInstance().getSecondaryLocks());
        deviceToScan.addAll(DeviceRegistry.getInstance().gateways);

        Logger.info(logTag, "Constructing device task list.");

        mTaskList = new ArrayList<TaskHolder>(deviceToScan.size());
        HashMap<String, TaskHolder> oldItems = itemsByDevice;
        itemsByDevice = new HashMap<String, TaskHolder>();

        for (BaseDevice device : deviceToScan) {
            if (device == null) {
                continue;
            }
            TaskHolder lastItem = null;
            if (oldItems != null) {
                lastItem = oldItems.get(device.getIdString());
            }
            TaskHolder newItem = null;
            if (lastItem != null) {
                newItem = lastItem.copyFor(device);
            }

            if (newItem == null) {
                newItem = new TaskHolder(device);
            }

            // Add into the task list and item map.
            mTaskList.add(newItem);
            itemsByDevice.put(device.getIdString(), newItem);
        }

        mCurrentIndex = 0;
        Logger.info(logTag, "Finish constructing device task list.");
        return true;
    }

    /**
     * Set task for a device.
     *
     * @return true if the task is set, false otherwise.
     */
    public final synchronized boolean setLockTask(Context context, BaseDevice device, LockTask lockTask) {
        if (device == null) {
            lastMessage = "You should specify a device when setting a task.";
            Logger.error(logTag, lastMessage);
            return false;
        }

        if (lockTask instanceof ManualUnlockable && device instanceof AbstractLockInfo) {
            // Check for time duration after manual unlocks for a lock.
            if (((AbstractLockInfo) device).isRecentlyUnlocked()) {
                lastMessage = "The device has been unlocked recently: " + device.getKey();
                Logger.info(logTag, lastMessage);
                return false;
            }

            if (((AbstractLockInfo) device).isConfiguring()) {
                lastMessage = "The device is configuring: " + device.getKey();
                Logger.info(logTag, lastMessage);
                return false;
            }
        }

        if (itemsByDevice == null || mTaskList == null) {
            lastMessage = "You should construct device TaskList before setting task.";
            Logger.warn(logTag, lastMessage);
            return false;
        }

        String key = device.getIdString();

        // We retrieve the current on-going task for the device (set the task).
        TaskHolder item = itemsByDevice.get(key);
        if (item == null) {
            lastMessage = "Cannot find the DeviceTaskItem for the device: " + key;
            Logger.warn(logTag, lastMessage);
            return false;
        }

        // A busy wait task that is already waiting is not replaced.
        Logger.info(logTag, "Getting task in setLockTask.");
        LockTask currentTask = item.getActiveTask(context);
        if (currentTask != null && currentTask instanceof BusyWaitTask) {
            lastMessage = "There's already a UILockTask waiting to run,"
                    + " do nothing for device: " + device.getIdString();
            Logger.warn(logTag, lastMessage);
            return false;
        }

        item.setTask(lockTask);
        return true;
    }

    /**
     * Set activate task for an unactivated device.
     *
     * @return true if the task is set.
     */
    public final synchronized boolean setActivateTask(ScannedDevice device, ActivateTask unactivatedTask) {
        if (device == null) {
            Logger.warn(logTag, "You should specify an UnactivatedDevice when setting ActivateTask.");
            return false;
        }

        String key = device.getIdString();
        TaskHolder item = new TaskHolder(device);

        item.setTask(unactivatedTask);

        if (activateItems == null) {
            activateItems = new HashMap<String, TaskHolder>();
        }
        activateItems.put(key, item);
        return true;
    }

    /**
     * Polls the next task to run. Pending activate tasks come first, then the device task list
     * is walked round-robin from the current index.
     *
     * @return the task to run, this is not the cloned task.
     */
    public final synchronized LockTask pollTask(Context context) {
        LockTask task = null;

        if (activateItems != null && activateItems.size() > 0) {
            Iterator<Map.Entry<String, TaskHolder>> iterator = activateItems.entrySet().iterator();
            while (iterator.hasNext()) {
                TaskHolder item = iterator.next().getValue();
                if (item == null) {
                    iterator.remove();
                    continue;
                }
                // An activate item is taken only once, whether or not it yields a task.
                task = item.getActiveTask(context);
                item.setTask((LockTask) null);
                iterator.remove();
                if (task != null) {
                    return task;
                }
            }
        }

        // Only reached when no activate task was found.
        if (mTaskList == null || mTaskList.size() == 0) {
            Logger.debug(logTag, "mTaskList is still empty.");
            return null;
        }

        TaskHolder item = null;
        BaseDevice device = null;
        for (int i = 0; i < mTaskList.size(); ++i) {
            item = mTaskList.get(mCurrentIndex);
            if (item == null) {
                Logger.warn(logTag, "DeviceTaskItem should not be null. Next...");
            } else {
                device = item.getDevice();

                // Get unlock task, or set task.
                task = item.getActiveTask(context);
            }
            mCurrentIndex = (mCurrentIndex + 1) % mTaskList.size();

            if (task == null) {
                continue;
            }

            if (!(task instanceof BusyWaitTask)) {
                item.setTask((LockTask) null);
                break;
            }

            // A busy wait task only runs once its device has been detected.
            String name = device.getName();
            if (name == null || "".equals(name)) {
                Logger.info(logTag, "Device still not detected. Wait for next time...");
                task = null;
                continue;
            }

            item.setTask((LockTask) null);
            break;
        }

        return task;
    }

    /**
     * Always returns false, after synchronizing on the internal lock.
     */
    public final boolean isBusy() {
        synchronized (lock) {
            return false;
        }
    }

}
