/*
 * Shows the user's locks in a list and lets them create or cancel a time-limited guest password
 * for one of them, one password at a time. onCreate asks LockKeyClient for lock keys; that call
 * and every later one report back through messageHandler, and the message's what code (0 to 4)
 * picks the callback. Creating a password goes from the row's setup button to the time dialog and
 * then applyGuestPassword; cancelling goes straight from the row's cancel button to
 * cancelGuestPassword. After either one the status is polled every 3 seconds while it stays 3 or
 * 5. Both flows share password, passwordId and instructionStatus, which decide whether a new
 * create or cancel is allowed.
 */
package com.sellaren.sdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.ulockcore.util.DateTimeUtils;
import com.sellaren.ulockcore.ui.custom.CustomDateTimePicker;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 临时密码/访客密码示例代码
 */
public class GuestPasswordActivity extends Activity {
    /**
     * 60 * 60 * 1000 = 3,600,000 ms; it is boxed, so adding it to endTime in initTimeRange unboxes
     * it.
     */
    public static final Long oneHourMillis = 60 * 60 * 1000L;   // 一个小时的毫秒值
    private LockKeyClient passwordManager;
    private TextView statusText;
    private List<ActivatedLock> locks = new ArrayList<>();

    /**
     * Set from element 0 of a create result and overwritten by a cancel result; each status poll
     * sends the current value.
     */
    private String passwordId;
    /**
     * Non-null means a password was created and not yet cleared; onCancelStatus sets it back to
     * null when the cancel status is 1.
     */
    private String password;
    /**
     * Epoch milliseconds, whole minutes from initTimeRange, later replaced by the confirmed start
     * dialog; it is sent in both time modes.
     */
    private long startTime;
    private String startTimeText;
    /**
     * A ten-digit yyMMddHHmm string; only fetchTemporaryKeys receives it, when useDeviceTime is
     * true.
     */
    private String localStartTime;
    private long endTime;
    private String endTimeText;
    private String localEndTime;
    private boolean oneTimeUnlock;                     // 一次性使用
    /**
     * Holds the calendar the dialog will confirm: first the current start or end time, then each
     * value the picker reports, so confirming without touching the picker keeps the old time.
     */
    private Calendar setCalendar;
    /**
     * Chosen at each dialog confirm from the device radio button; it decides whether
     * applyGuestPassword sends temporary keys with local time strings or guest keys with
     * milliseconds only.
     */
    private boolean useDeviceTime = false;                 // true 为设备时间模式，false 为服务器模式
    private DeviceAdapter deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        ListView listView = (ListView) this.findViewById(R.id.deviceList);
        // The adapter is attached before the lock fetch starts, so loadLocks always has an adapter
        // to hand the list to.
        deviceAdapter = new DeviceAdapter(this);
        listView.setAdapter(deviceAdapter);
        deviceAdapter.notifyDataSetChanged();

        // Gives startTime, endTime and their local strings defaults of now and one hour later, so
        // a request works even when the start dialog was never confirmed.
        initTimeRange();    // 初始化时间范围

        // 获取Password客户端
        passwordManager = new LockKeyClient();
        // 获取门锁
        passwordManager.fetchLockKeys(this, messageHandler, 0);

        statusText = this.findViewById(R.id.statusText);
        statusText.setText(R.string.unlock_getting_locks);
    }

    /**
     * The acquire here is paired with the release in onPause, so the count goes up and down once
     * for each time the screen is shown.
     */
    @Override
    protected void onResume() {
        // 启动UFun服务
        LockSdk.startServices(this.getApplicationContext());
        CoreRefCounter.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CoreRefCounter.release();
        super.onPause();
    }

    /**
     * Fills both ends of the default range; the minute must be cut before endTime is derived so
     * both ends land on whole minutes.
     */
    private void initTimeRange() {
        startTime = System.currentTimeMillis();
        // Removes the seconds and milliseconds part: a time of 12:34:56.789 loses 56,789 ms and
        // becomes 12:34:00.000.
        startTime -= (startTime % 60000);
        endTime = startTime + oneHourMillis;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        // The 12-digit yyyyMMddHHmm text loses its first two year digits, leaving yyMMddHHmm, the
        // same shape the dialog builds later.
        localStartTime = formatter.format(new Date(startTime)).substring(2);
        localEndTime = formatter.format(new Date(endTime)).substring(2);
    }

    //----------------------------------------------------------------
    //  消息处理
    //----------------------------------------------------------------
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Each request passes its own what code: 0 lock list, 1 password created, 2
                // password cancelled, 3 setup status, 4 cancel status. The casts below assume the
                // obj type that belongs to each code.
                switch (msg.what) {
                    case 0:
                        // A null result is reported as the network not being ready; a String is
                        // shown as it is; only a List is loaded into the adapter.
                        if (msg.obj == null) {
                            Toast.makeText(GuestPasswordActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof String) {
                            Toast.makeText(GuestPasswordActivity.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
                        } else if (msg.obj instanceof List) {
                            loadLocks((List<LockKeyClient.KeyPair>)msg.obj);
                        } else {
                            Toast.makeText(GuestPasswordActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 1:
                        onPasswordCreated((String[])msg.obj);
                        break;
                    case 2:
                        onPasswordCancelled((String)msg.obj);
                        break;
                    case 3:
                        onSetupStatus((Integer)msg.obj);
                        break;
                    case 4:
                        onCancelStatus((Integer)msg.obj);
                        break;
                    default:
                        Toast.makeText(GuestPasswordActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                // A cast that fails because obj has the wrong type for its code ends up here, so a
                // bad message is only logged and the screen keeps running.
                Log.w("GuestPasswordActivity", "Error when handling message: " + e.getMessage());
            }
        }
    };

    /**
     * Rebuilds the activity's list from scratch on each fetch, so a second fetch replaces the
     * locks rather than adding to them.
     */
    private void loadLocks(List<LockKeyClient.KeyPair> lockKeys) {
        // 先把之前的清空
        locks.clear();

        // 加载检测到的所有锁
        for (LockKeyClient.KeyPair keyPair : lockKeys) {
            // A key pair that gives null is logged and skipped; a device that is not an
            // ActivatedLock is silently dropped.
            ActivatedDevice device = ActivatedLock.create(keyPair.getFirst(), keyPair.getSecond());
            if (device == null) {
                Log.e("GuestPasswordActivity", "Failed to create lock instance: " + keyPair.getFirst());
                continue;
            }

            // 只保留门锁
            if (device instanceof ActivatedLock) {
                locks.add((ActivatedLock)device);
            }
        }

        // The adapter copies the entries into its own list and refreshes the rows.
        deviceAdapter.setLocks(locks);
    }

    /**
     * The latest status from either the setup poll or the cancel poll; it stays null until the
     * first poll answers, and a null answer leaves it unchanged.
     */
    private Integer instructionStatus;

    /**
     * Refuses a new request while a password exists, unless the last status was 2 or 4, which both
     * this method and cancelGuestPassword treat as meaning the previous password is finished. The
     * server answer comes back as what 1.
     */
    private void applyGuestPassword(ActivatedLock lock) {
        // 生成并发送密码
        Log.i("GuestPasswordActivity", "Handling selected lock.");

        // 判断是否是第一次申请密码
        boolean firstTime = (password == null);
        // For example, with password set and instructionStatus 3 the request is refused, while
        // with status 4 it goes ahead.
        if (!firstTime) {
            // 判断一下上个密码是什么状态完成的
            if (instructionStatus != null && (instructionStatus == 2 || instructionStatus == 4)) {
                firstTime = true;
            }
        }

        if (!firstTime) {
            Toast.makeText(GuestPasswordActivity.this, R.string.setup_guest_password_failed_already_exists, Toast.LENGTH_SHORT).show();
            return;
        }

        // 根据不同的时间模式申请密码
        if (useDeviceTime) {
            // 发送临时密码
            passwordManager.fetchTemporaryKeys(this, messageHandler, 1, lock.getDeviceName(), startTime, endTime, localStartTime, localEndTime, oneTimeUnlock);
        } else {
            // 发送访客密码
            passwordManager.fetchGuestKeys(this, messageHandler, 1, lock.getDeviceName(), startTime, endTime, oneTimeUnlock);
        }
        // This toast only says the request was sent; success or failure is reported later by
        // onPasswordCreated.
        Toast.makeText(GuestPasswordActivity.this, R.string.setup_guest_password_applying, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the cancel only for a password that exists and whose last status is not 2 or 4; the
     * answer comes back as what 2.
     */
    private void cancelGuestPassword(ActivatedLock lock) {
        Log.i("GuestPasswordActivity", "Handling selected lock.");
        // Here firstTime is true when there is something to cancel, the reverse of its meaning in
        // applyGuestPassword.
        boolean firstTime = (password != null);
        if (firstTime) {
            // 判断一下上个密码是什么状态完成的
            if (instructionStatus != null && (instructionStatus == 2 || instructionStatus == 4)) {
                firstTime = false;
            }
        }

        if (!firstTime) {
            Toast.makeText(GuestPasswordActivity.this, R.string.cancel_guest_password_failed_no_password, Toast.LENGTH_SHORT).show();
            return;
        }

        // 取消密码
        passwordManager.setGuestPassword(this, messageHandler, 2, lock.getDeviceName(), password);
        Toast.makeText(GuestPasswordActivity.this, R.string.cancel_guest_password_applying, Toast.LENGTH_SHORT).show();
    }

    /**
     * A null array means the create failed; otherwise element 0 is the id and element 1 the
     * password text, which is shown to the user.
     */
    private void onPasswordCreated(String[] passwordKeys) {
        if (passwordKeys == null) {
            String errorText = getString(R.string.setup_guest_password_failed);
            Toast.makeText(GuestPasswordActivity.this, errorText, Toast.LENGTH_SHORT).show();
            statusText.setText(errorText);
        } else {
            passwordId = passwordKeys[0];
            password = passwordKeys[1];
            String okText = String.format(getString(R.string.setup_guest_password_succeed), password);
            Toast.makeText(GuestPasswordActivity.this, okText, Toast.LENGTH_SHORT).show();
            statusText.setText(okText);

            // 获取密码状态
            passwordManager.fetchInstructionStatus(GuestPasswordActivity.this, messageHandler, 3, passwordId);
        }
    }

    /**
     * A null message means the cancel failed; a non-null one is taken as the id to poll for the
     * cancel status, what 4.
     */
    private void onPasswordCancelled(String message) {
        if (message == null) {
            String errorText = getString(R.string.cancel_guest_password_failed);
            Toast.makeText(GuestPasswordActivity.this, errorText, Toast.LENGTH_SHORT).show();
            statusText.setText(errorText);
        } else {
            passwordId = message;
            String okText = getString(R.string.cancel_guest_password_succeed);
            Toast.makeText(GuestPasswordActivity.this, okText, Toast.LENGTH_SHORT).show();
            statusText.setText(okText);

            // 获取密码取消状态
            passwordManager.fetchInstructionStatus(GuestPasswordActivity.this, messageHandler, 4, passwordId);
        }
    }

    /**
     * Stores each status it gets and shows it; a null status shows an error and ends polling.
     */
    private void onSetupStatus(Integer status) {
        if (status == null) {
            String errorText = getString(R.string.instruction_status_failed);
            Toast.makeText(GuestPasswordActivity.this, errorText, Toast.LENGTH_SHORT).show();
            statusText.setText(errorText);
        } else {
            instructionStatus = status;
            // This local String hides the TextView field of the same name, so the field is reached
            // through GuestPasswordActivity.this below.
            String statusText = String.format(getString(R.string.setup_instruction_status), status);
            Toast.makeText(GuestPasswordActivity.this, statusText, Toast.LENGTH_SHORT).show();
            GuestPasswordActivity.this.statusText.setText(statusText);

            // 状态为3或5时，3秒后重新查询状态
            if (instructionStatus == 3 || instructionStatus == 5) {
                // Status 3 or 5 schedules one more poll 3 seconds later on the same handler, and
                // the answer comes back here again. The loop runs until some other status, a null
                // answer, or the activity is destroyed.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A screen left meanwhile fetches no more.
                        if (!isDestroyed()) {
                            passwordManager.fetchInstructionStatus(GuestPasswordActivity.this, messageHandler, 3, passwordId);
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * Works like onSetupStatus, but status 1 also clears the password, which lets
     * applyGuestPassword run again and makes cancelGuestPassword refuse.
     */
    private void onCancelStatus(Integer status) {
        if (status == null) {
            String errorText = getString(R.string.instruction_status_failed);
            Toast.makeText(GuestPasswordActivity.this, errorText, Toast.LENGTH_SHORT).show();
            statusText.setText(errorText);
        } else {
            instructionStatus = status;
            // 状态为1时清除密码
            if (status == 1) {
                password = null;
            }
            String statusText = String.format(getString(R.string.cancel_instruction_status), status);
            Toast.makeText(GuestPasswordActivity.this, statusText, Toast.LENGTH_SHORT).show();
            GuestPasswordActivity.this.statusText.setText(statusText);

            // 状态为3或5时，3秒后重新查询状态
            if (instructionStatus == 3 || instructionStatus == 5) {
                // The follow-up poll uses what 4 so that its answer comes back to this method, not
                // to onSetupStatus.
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A screen left meanwhile fetches no more.
                        if (!isDestroyed()) {
                            passwordManager.fetchInstructionStatus(GuestPasswordActivity.this, messageHandler, 4, passwordId);
                        }
                    }
                }, 3000);
            }
        }
    }

    /**
     * The view's id chooses what the dialog edits: R.id.unlock edits the start time, R.id.lock
     * edits the end time and then sends the request. Any other id returns before the dialog is
     * built.
     */
    private void showTimePicker(View view, final ActivatedLock lock) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dayTimePickerView = View.inflate(this, R.layout.ekey_share_date_time_dialog, null);
        builder.setView(dayTimePickerView);

        // 设置标题
        if (view.getId() == R.id.unlock) {
            builder.setTitle(R.string.TimeRangeStartDateTime);
        } else if (view.getId() == R.id.lock) {
            builder.setTitle(R.string.TimeRangeEndDateTime);
        } else {
            return;
        }

        // 再把日期控件初始化一下
        Calendar calendar = Calendar.getInstance();
        if (view.getId() == R.id.unlock) {
            calendar.setTimeInMillis(startTime);
        } else if (view.getId() == R.id.lock) {
            calendar.setTimeInMillis(endTime);
        } else {
            return;
        }
        // Sets the starting value in case the picker never reports a change before the user
        // confirms.
        setCalendar = calendar;

        final CheckBox checkBox = dayTimePickerView.findViewById(R.id.oneTimeUnlockCheckBox);
        final RadioButton serverRadio = dayTimePickerView.findViewById(R.id.serverRadio);
        final RadioButton deviceRadio = dayTimePickerView.findViewById(R.id.deviceRadio);
        // The two radio buttons are kept opposite by hand. CompoundButton.setChecked does nothing
        // when the state is already the one asked for, so the two listeners settle after one round
        // instead of calling each other forever.
        serverRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    deviceRadio.setChecked(false);
                } else {
                    deviceRadio.setChecked(true);
                }
            }
        });

        deviceRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    serverRadio.setChecked(false);
                } else {
                    serverRadio.setChecked(true);
                }
            }
        });

        // 设置时间
        CustomDateTimePicker dateTimePicker = dayTimePickerView.findViewById(R.id.DateTimePicker);
        // Starts the picker at the time being edited; each change the user makes replaces
        // setCalendar.
        dateTimePicker.setSelectedTime(calendar);
        dateTimePicker.setOnDateTimeSelectedListener(new CustomDateTimePicker.DateTimeSelectedListener() {
            @Override
            public void onSelected(Calendar selectedTime) {
                setCalendar = selectedTime;
            }
        });

        // 再把后面的按钮设置了
        if (view.getId() == R.id.unlock) {
            builder.setPositiveButton(R.string.ButtonDialogConfirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            StringBuffer timeString = new StringBuffer();
                            // Builds text such as "2-digit-month" form y-MM-dd HH:mm:00; seconds
                            // are always 00 because the picker works in whole minutes.
                            timeString.append(String.format("%d-%02d-%02d", setCalendar.get(Calendar.YEAR), setCalendar.get(Calendar.MONTH) + 1, setCalendar.get(Calendar.DAY_OF_MONTH))).append(" ")
                                    .append(String.format("%02d:%02d:%02d", setCalendar.get(Calendar.HOUR_OF_DAY), setCalendar.get(Calendar.MINUTE), 0));
                            startTimeText = timeString.toString();
                            Log.i("GuestPasswordActivity", "起始时间: " + startTimeText);

                            // The four-digit year fills more than its %02d width, so the text has
                            // 12 digits; substring(2) cuts it to yyMMddHHmm, the same shape as
                            // initTimeRange.
                            localStartTime = String.format("%02d%02d%02d%02d%02d", setCalendar.get(Calendar.YEAR), (setCalendar.get(Calendar.MONTH)+1), setCalendar.get(Calendar.DAY_OF_MONTH),setCalendar.get(Calendar.HOUR_OF_DAY),setCalendar.get(Calendar.MINUTE)).substring(2);
                            Log.i("GuestPasswordActivity", "本地起始时间: " + localStartTime + ", " + deviceRadio.isChecked());

                            // The epoch value is parsed from the text built above, so it keeps no
                            // seconds.
                            startTime = DateTimeUtils.parseDateTime(startTimeText);
                            // 看是否需要100%一次性
                            oneTimeUnlock = checkBox.isChecked();
                            // Both the start and end dialogs overwrite the one-time flag and the
                            // time mode, so whichever dialog was confirmed last decides them.
                            useDeviceTime = deviceRadio.isChecked();

                            dialogInterface.dismiss();
                        }
                    });
        } else if (view.getId() == R.id.lock) {
            builder.setPositiveButton(R.string.ButtonDialogConfirm,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            StringBuffer timeString = new StringBuffer();
                            timeString.append(String.format("%d-%02d-%02d", setCalendar.get(Calendar.YEAR), setCalendar.get(Calendar.MONTH) + 1, setCalendar.get(Calendar.DAY_OF_MONTH))).append(" ")
                                    .append(String.format("%02d:%02d:%02d", setCalendar.get(Calendar.HOUR_OF_DAY), setCalendar.get(Calendar.MINUTE), 0));
                            endTimeText = timeString.toString();
                            Log.i("GuestPasswordActivity", "结束时间: " + endTimeText);

                            localEndTime = String.format("%02d%02d%02d%02d%02d", setCalendar.get(Calendar.YEAR), (setCalendar.get(Calendar.MONTH)+1), setCalendar.get(Calendar.DAY_OF_MONTH),setCalendar.get(Calendar.HOUR_OF_DAY),setCalendar.get(Calendar.MINUTE)).substring(2);
                            Log.i("GuestPasswordActivity", "本地结束时间: " + localEndTime + ", " + deviceRadio.isChecked());

                            endTime = DateTimeUtils.parseDateTime(endTimeText);
                            // 看是否需要100%一次性
                            oneTimeUnlock = checkBox.isChecked();
                            // After this the request is sent at once, using the start time from
                            // the last confirmed start dialog or the default from initTimeRange.
                            useDeviceTime = deviceRadio.isChecked();

                            // 进入请求消息
                            applyGuestPassword(lock);

                            dialogInterface.dismiss();
                        }
                    });
        }

        // Cancel only closes the dialog; setCalendar may hold a picked time, but no confirmed
        // field changes.
        builder.setNegativeButton(R.string.ButtonDialogNegative,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        Dialog dialog = builder.create();
        // Touching outside the dialog closes it the same way the negative button does, with
        // nothing applied.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 设备列表适配器
     */

    public class DeviceAdapter extends BaseAdapter {
        /**
         * The adapter's own list, separate from the activity's list of the same name; setLocks
         * copies entries into it.
         */
        private List<ActivatedLock> locks = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            // The list is created when the adapter is built, so the null check never fires in
            // practice; an empty list gives zero rows.
            return locks == null ? 0 : locks.size();
        }

        @Override
        public Object getItem(int position) {
            return locks == null ? null : locks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Clears then copies, so the rows show exactly the passed entries, then asks the list view
         * to redraw.
         */
        public void setLocks(List<ActivatedLock> locks) {
            this.locks.clear();
            this.locks.addAll(locks);
            this.notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row through the holder stored in its tag; the new holder made
            // first is only kept when a row is inflated.
            ViewHolder holder = new ViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.device_list_unlock_item_detail, null);
                holder.deviceNameView = convertView.findViewById(R.id.deviceName);
                // The setup button is bound to R.id.lock and the cancel button to R.id.unlock, so
                // setup opens the end-time version of the dialog.
                holder.setupButton = convertView.findViewById(R.id.lock);
                holder.cancelButton = convertView.findViewById(R.id.unlock);
                holder.remoteUnlockView = convertView.findViewById(R.id.remoteUnlock);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ActivatedLock lock = locks.get(position);

            String name = lock.getDeviceName();
            // Core type 0, 1 and 2 add the Admin, Permanent and Guest labels to the name; any
            // other value adds Unknown.
            if (lock.getCoreType() == 0) {
                name = name + " (Admin)";
            } else if (lock.getCoreType() == 1) {
                name = name + " (Permanent)";
            } else if (lock.getCoreType() == 2) {
                name = name + " (Guest)";
            } else {
                name = name + " (Unknown)";
            }

            holder.deviceNameView.setText(name);
            holder.setupButton.setText("设置");
            // Listeners are set again on every bind, so a recycled row always acts on the lock now
            // shown, not the one it showed before.
            holder.setupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTimePicker(view, lock);
                }
            });
            holder.cancelButton.setText("取消");
            // Cancel skips the dialog entirely and goes straight to the checks in
            // cancelGuestPassword.
            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cancelGuestPassword(lock);
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView deviceNameView;
            TextView setupButton;
            TextView cancelButton;
            TextView remoteUnlockView;
        }
    }
}
