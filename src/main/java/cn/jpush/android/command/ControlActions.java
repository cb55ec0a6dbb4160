package cn.jpush.android.command;

import android.content.Context;

import cn.jpush.android.http.HttpHelper;
import cn.jpush.android.service.ServiceState;

import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the push server's control commands do: stop or resume the push service, and send reports.
 */
public final class ControlActions {

    private static final ExecutorService reporter = Executors.newSingleThreadExecutor();

    private ControlActions() {
    }

    /** Stops push delivery until resumed. */
    public static void onStopCommand(Context context) {
        ServiceState.setStopped(context, true);
    }

    public static void onResumeCommand(Context context) {
        ServiceState.setStopped(context, false);
    }

    /** Posts the report to the report address, off the caller's thread. */
    public static void report(final Context context, final JSONObject report) {
        reporter.execute(new Runnable() {
            @Override
            public void run() {
                HttpHelper.postJson(context, report, false);
            }
        });
    }
}
