/*
 * Shows the locks whose key pairs LockKeyClient returns and lets the user pick a start time for
 * one of them. It then calls LockKeyClient.fetchTimedPasscode and polls the status of the
 * instruction that comes back. onCreate sets a default one-hour range starting at the current
 * minute and requests key pairs as message 0. Each row's one visible button opens a date-time
 * dialog whose confirm button stores the picked start time and weekday and calls syncTime. The
 * token reply (message 1) starts status queries (message 3) that repeat while the status stays 3
 * or 5. The replies, the dialog callbacks and the delayed polls all run on the UI thread, which is
 * the only place the shared fields change.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.britevio.eccalc.ichat.R;
import com.sellaren.sdkdemo.api.LockKeyClient;
import com.sellaren.ulockcore.ui.custom.CustomDateTimePicker;
import com.sellaren.ulockcore.util.DateTimeUtils;
import com.sellaren.ulocksdk.CoreRefCounter;
import com.sellaren.ulocksdk.LockSdk;
import com.sellaren.ulocksdk.device.ActivatedDevice;
import com.sellaren.ulocksdk.device.ActivatedLock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SyncTimeActivity extends Activity {
    private static final String TAG = "SyncTimeActivity";

    private List<ActivatedLock> locks = new ArrayList<ActivatedLock>();

    private TextView statusView;

    private LockTimeAdapter adapter;
	
	/**
	 * One client sends the key list request, the passcode request and every status poll, all
	 * answering through handler.
	 */
	private LockKeyClient commandSender;

    /**
     * Token from the last passcode reply; every later status poll reuses it.
     */
    private String token;

    private Integer instructionStatus;

    /**
     * 60 × 60 × 1000 = 3,600,000 ms, held as a boxed Long and unboxed when added to a long.
     */
    public static final Long ONE_HOUR_MS = 60 * 60 * 1000L;

    /**
     * Start of the range in epoch milliseconds, a whole minute by default; a confirmed pick
     * replaces it with the parsed picked time.
     */
    private long localStartMillis;

    private long localEndMillis;

    /**
     * Start time as digits, passed by syncTime: ten digits (yyMMddHHmm) from initTimeRange, twelve
     * (yyMMddHHmm00) after a confirmed pick.
     */
    private String localStartCode;

    private String localEndCode;

    /**
     * Weekday of the picked start; it stays 0 until the first confirmed pick.
     */
    private int weekday;

    private String startTimeText;

    private String endTimeText;

    /**
     * Picker value shared by the picker's listener and the confirm button; it starts as the preset
     * time, so confirming without moving the picker still has a value.
     */
    private Calendar selectedTime;


    /**
     * Bound to the UI thread, where the activity is built. Codes: 0 key list, 1 passcode token, 3
     * instruction status; any other code shows an unknown message toast.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                switch (message.what) {
                    case 0:
                        if (message.obj == null) {
                            Toast.makeText(SyncTimeActivity.this, R.string.CommonNetworkNotReady, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (message.obj instanceof String) {
                            Toast.makeText(SyncTimeActivity.this, (String) message.obj, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        if (!(message.obj instanceof List<?>)) {
                            Toast.makeText(SyncTimeActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // A null payload has already returned above, so onLocksLoaded always gets
                        // a non-null list.
                        onLocksLoaded((List<LockKeyClient.KeyPair>) message.obj);
                        break;

                    case 1:
                        // A null token is passed on and reported as a failure by onTokenResult.
                        onTokenResult((String) message.obj);
                        break;

                    case 3:
                        onStatusResult((Integer) message.obj);
                        break;

                    default:
                        Toast.makeText(SyncTimeActivity.this, R.string.unknown_message, Toast.LENGTH_SHORT).show();
                        break;
                }
            } catch (Exception e) {
                // Cast failures and exceptions from the result methods are only logged.
                Log.w(TAG, "Error when handling message: " + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        ListView deviceList = (ListView) this.findViewById(R.id.deviceList);

        adapter = new LockTimeAdapter(this);
        deviceList.setAdapter(adapter);

        adapter.notifyDataSetChanged();
        // The default range is set before any row can open the picker, which reads it.
        initTimeRange();

        // Request lock objects from Server.
        commandSender = new LockKeyClient();
        commandSender.fetchLockKeys(this, handler, 0);

        statusView = (TextView) this.findViewById(R.id.statusText);
        statusView.setText(R.string.unlock_getting_locks);
    }

    @Override
    protected void onResume() {
        LockSdk.startServices(getApplicationContext());
        CoreRefCounter.acquire();
        super.onResume();
    }

    @Override
    protected void onPause() {
        CoreRefCounter.release();
        super.onPause();
    }

    /**
     * Default range from the current minute to one hour later: 10:34:56.789 gives a start of
     * 10:34:00.000 and an end of 11:34:00.000.
     */
    private void initTimeRange() {
        localStartMillis = System.currentTimeMillis();
        // Round down to the whole minute; the end time is one hour later.
        localStartMillis = localStartMillis - localStartMillis % 60000;
        localEndMillis = localStartMillis + ONE_HOUR_MS;

        // The codes use the device's default time zone; substring(2) drops the first two year
        // digits, leaving ten digits, yyMMddHHmm.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        String millisHex = format.format(new Date(localStartMillis));
        localStartCode = millisHex.substring(2);

        millisHex = format.format(new Date(localEndMillis));
        localEndCode = millisHex.substring(2);
    }

    /**
     * An empty list empties the rows; entries that fail to build are logged, and devices that are
     * not locks are dropped without a log.
     */
    private void onLocksLoaded(List<LockKeyClient.KeyPair> locksFromServer) {
        locks.clear();
        for (LockKeyClient.KeyPair keyPair : locksFromServer) {
            ActivatedDevice device = ActivatedLock.create(keyPair.getFirst(), keyPair.getSecond());
            if (device != null) {
                if (device instanceof ActivatedLock) {
                    locks.add((ActivatedLock) device);
                }
            } else {
                Log.e(TAG, "Failed to create lock instance: " + keyPair.getFirst());
            }
        }

        adapter.updateLocks(locks);
    }

    /**
     * Only the lock's name is used, and the request goes through commandSender, not LockSdk; the
     * toast only says that the request is under way.
     */
    private void syncTime(final ActivatedLock lock) {
        Log.i(TAG, "Handling selected lock.");
        // Sends the lock's name, and the start code and weekday that the confirm handler sets just
        // before this call.
        // The answer comes back as what 1.
        commandSender.fetchTimedPasscode(this, handler, 1, lock.getDeviceName(), localStartCode, weekday);
        Toast.makeText(this, R.string.setup_device_time_applying, Toast.LENGTH_SHORT).show();

        }

    /**
     * A null token ends the flow with a failure message; otherwise the token is kept and the first
     * status query is sent as message 3, whose replies drive the polling in onStatusResult.
     */
    private void onTokenResult(String tokenFromServer) {
        if (tokenFromServer == null) {
            String errorMessage = getString(R.string.setup_device_time_failed);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            statusView.setText(errorMessage);
            return;
        }
        this.token = tokenFromServer;

        String tipsMessage = getString(R.string.setup_device_time_succeed);
        Toast.makeText(this, tipsMessage, Toast.LENGTH_SHORT).show();
        statusView.setText(tipsMessage);

        commandSender.fetchInstructionStatus(this, handler, 3, token);

    }

    /**
     * Every poll's reply comes back here, so the status is shown on each round; a null status
     * shows an error and sends no further query.
     */
    private void onStatusResult(Integer statusFromServer) {
        if (statusFromServer == null) {
            String errorMessage = getString(R.string.instruction_status_failed);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            statusView.setText(errorMessage);
            return;
        }
        this.instructionStatus = statusFromServer;
        String tipsMessage = String.format(getString(R.string.setup_instruction_status), statusFromServer+"");
        Toast.makeText(this, tipsMessage, Toast.LENGTH_SHORT).show();
        statusView.setText(tipsMessage);

        // Statuses 3 and 5 keep polling with the same token, 3 seconds later, posted to the handler
        // so that the main thread is not held; any other value ends the chain.
        // instructionStatus is non-null here, so the unboxing cannot fail.
        if(instructionStatus==3 || instructionStatus==5){
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A screen left meanwhile fetches no more.
                    if (!isDestroyed()) {
                        commandSender.fetchInstructionStatus(SyncTimeActivity.this, handler, 3, token);
                    }
                }
            }, 3000);
        }

    }



    /**
     * Keeps its own list of locks, cleared and refilled by updateLocks before the rows are
     * redrawn.
     */
    public class LockTimeAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater = null;
        private List<ActivatedLock> locks = new ArrayList<ActivatedLock>();

        public LockTimeAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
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

        public void updateLocks(List<ActivatedLock> locks) {
            this.locks.clear();
            this.locks.addAll(locks);
            notifyDataSetChanged();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new holder is built on each call but replaced by the tagged one for a recycled
            // view, so child views are looked up only on inflation.
            SyncTimeViewHolder viewHolder = new SyncTimeViewHolder();
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.device_list_unlock_item_detail, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.deviceName);
                viewHolder.lockButton = (TextView) convertView.findViewById(R.id.lock);
                viewHolder.unlockButton = (TextView) convertView.findViewById(R.id.unlock);
                viewHolder.remoteUnlockButton = (TextView) convertView.findViewById(R.id.remoteUnlock);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SyncTimeViewHolder) convertView.getTag();
            }

            final ActivatedLock lock = this.locks.get(position);

            String  typeDesc;
            // Core type 0, 1 and 2 label the name Admin, Permanent or Guest; any other value gives
            // Unknown.
            if (lock.getCoreType() == 0)
                typeDesc = lock.getDeviceName()+" (Admin)";
            else if (lock.getCoreType() == 1)
                typeDesc = lock.getDeviceName()+" (Permanent)";
            else if(lock.getCoreType() == 2)
                typeDesc = lock.getDeviceName()+" (Guest)";
            else
                typeDesc = lock.getDeviceName()+" (Unknown)";
            viewHolder.nameView.setText(typeDesc);

            // Only the remote unlock view is shown, reused as the sync time button.
            viewHolder.lockButton.setVisibility(View.GONE);
            viewHolder.unlockButton.setVisibility(View.GONE);
            viewHolder.remoteUnlockButton.setVisibility(View.VISIBLE);
            viewHolder.remoteUnlockButton.setText("同步时间");

            // The click passes the remoteUnlock view itself, so showTimePicker takes its
            // start-time branch; the listener is reset on each bind so a recycled row uses the
            // current lock.
            viewHolder.remoteUnlockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTimePicker(v, lock);
                }

            });
            return convertView;
        }

        class SyncTimeViewHolder {
            TextView nameView;
            TextView lockButton;
            TextView unlockButton;
            TextView remoteUnlockButton;
        }
    }



    /**
     * The clicked view's id chooses the range end to edit: remoteUnlock edits the start and lock
     * edits the end, and any other id returns without showing a dialog. Only the start path sends
     * a request; the end path just updates the local end fields.
     */
    private void showTimePicker(View view, final ActivatedLock lock) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = View.inflate(this, R.layout.sync_device_time_dialog, null);
        builder.setView(dialogView);


        if (view.getId() == R.id.remoteUnlock) {
            builder.setTitle(R.string.setup_device_time_dialog_title);
        } else if (view.getId() == R.id.lock) {
            builder.setTitle(R.string.TimeRangeEndDateTime);
        } else {
            return;
        }

        Calendar calendar = Calendar.getInstance();

        // The remote unlock view picks the start time, the lock view the end time.
        if (view.getId() == R.id.remoteUnlock) {
            calendar.setTimeInMillis(localStartMillis);
        } else if (view.getId() == R.id.lock) {
            calendar.setTimeInMillis(localEndMillis);

        } else {
            return;
        }

        // selectedTime refers to this calendar until the picker reports a change, so an untouched
        // picker confirms the preset time.
        selectedTime = calendar;
        CustomDateTimePicker datePicker = (CustomDateTimePicker) dialogView.findViewById(R.id.DateTimePicker);
        datePicker.setSelectedTime(calendar);
        datePicker.setOnDateTimeSelectedListener(new CustomDateTimePicker.DateTimeSelectedListener() {
            @Override
            public void onSelected(Calendar selectedCalendar) {
                selectedTime = selectedCalendar;
            }
        });


        if (view.getId() == R.id.remoteUnlock) {
            builder.setPositiveButton(R.string.ButtonDialogConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StringBuffer timeTextBuffer = new StringBuffer();
                    // Calendar months start at 0, hence the +1, and seconds are always written as
                    // 00; a pick of 9:05 gives 09:05:00.
                    timeTextBuffer.append(String.format("%d-%02d-%02d",
                            selectedTime.get(Calendar.YEAR),
                            selectedTime.get(Calendar.MONTH) + 1,
                            selectedTime.get(Calendar.DAY_OF_MONTH)))
                            .append(" ")
                            .append(String.format("%02d:%02d:%02d",
                                    selectedTime.get(Calendar.HOUR_OF_DAY),
                                    selectedTime.get(Calendar.MINUTE),
                                    0));
                    // The code is built with the four-digit year and cut by substring(2), so a
                    // pick at 9:05 ends in 090500: twelve digits, two more than the default from
                    // initTimeRange.
                    startTimeText = timeTextBuffer.toString();
                    Log.i(TAG, "起始时间: " + startTimeText);
                    // localStartCode 是字符串形式， localStartMillis 是时间代码
                    localStartCode = String.format("%02d%02d%02d%02d%02d00",
                            selectedTime.get(Calendar.YEAR),
                            selectedTime.get(Calendar.MONTH) + 1,
                            selectedTime.get(Calendar.DAY_OF_MONTH),
                            selectedTime.get(Calendar.HOUR_OF_DAY),
                            selectedTime.get(Calendar.MINUTE)).substring(2);
                    Log.i(TAG, "本地起始时间: " + localStartCode);

                    // The millis come from parsing the text just built, so they match the picked
                    // minute with zero seconds.
                    localStartMillis=DateTimeUtils.parseDateTime(startTimeText);
                    // DAY_OF_WEEK counts from 1 for Sunday to 7 for Saturday.
                    weekday = selectedTime.get(Calendar.DAY_OF_WEEK);
                    syncTime(lock);

                    // The dialog closes right after the request is sent; its outcome is shown
                    // later through the handler.
                    dialog.dismiss();
                }
            });
        } else if (view.getId() == R.id.lock) {
            // The end branch formats and parses the same way but sends nothing; the new end values
            // stay in the fields.
            builder.setPositiveButton(R.string.ButtonDialogConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StringBuffer timeTextBuffer = new StringBuffer();
                    timeTextBuffer.append(String.format("%d-%02d-%02d",
                            selectedTime.get(Calendar.YEAR),
                            selectedTime.get(Calendar.MONTH) + 1,
                            selectedTime.get(Calendar.DAY_OF_MONTH)))
                            .append(" ")
                            .append(String.format("%02d:%02d:%02d",
                                    selectedTime.get(Calendar.HOUR_OF_DAY),
                                    selectedTime.get(Calendar.MINUTE),
                                    0));
                    endTimeText = timeTextBuffer.toString();
                    Log.i(TAG, "结束时间: " + endTimeText);

                    // localEndCode 是字符串形式， localEndMillis 是时间代码
                    localEndCode = String.format("%02d%02d%02d%02d%02d00",
                            selectedTime.get(Calendar.YEAR),
                            selectedTime.get(Calendar.MONTH) + 1,
                            selectedTime.get(Calendar.DAY_OF_MONTH),
                            selectedTime.get(Calendar.HOUR_OF_DAY),
                            selectedTime.get(Calendar.MINUTE)).substring(2);
                    Log.i(TAG, "本地结束时间: " + localEndCode);

                    localEndMillis=DateTimeUtils.parseDateTime(endTimeText);
                    dialog.dismiss();
                }
            });
        }
        // Cancel, like a touch outside the dialog, leaves the start and end fields as they were.
        builder.setNegativeButton(R.string.ButtonDialogNegative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


}
