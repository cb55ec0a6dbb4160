package cn.jpush.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.JPushConfig;
import cn.jpush.android.http.HttpReportTask;
import cn.jpush.android.service.PushConnection;
import cn.jpush.android.service.PushProtocol;
import cn.jpush.core.protocol.packet.ControlPacket;
import cn.jpush.core.protocol.packet.MessagePacket;
import cn.jpush.core.protocol.packet.Packet;
import cn.jpush.proto.common.command.CommandResponse;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The push library from its connection: a tag/alias request and its answer, a control command,
 * a notification, and the device report sent to the report address. The report address comes
 * from -Djpush.report.url; without it a replacement server is started on loopback.
 * The library's own strings are blanked, so its JSON keys, intent actions, extras and HTTP
 * header names are all empty: commands are keyed by "". The report stops before it is sent: its
 * HTTP method and charset names are blanked too (see the printed ProtocolException /
 * UnsupportedEncodingException), so "no report arrived".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushExample {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(PushExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        setAppKey(context, "example-app-key");

        PushConnection push = new PushConnection(context, Looper.getMainLooper());
        push.open(1, 100, 42, 7, 1);

        push.setTagAlias(1, "{\"alias\":\"demo\"}");
        System.out.println("sent: " + PushProtocol.sentFrames);
        push.receive(new CommandResponse(1, 0));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        System.out.println("after the answer and 30 s: " + PushProtocol.sentFrames);

        push.receive(new ControlPacket(new Packet.Head(2, 7), 2, "{\"\":4}"));
        System.out.println("stopped by the server: " + cn.jpush.android.service.ServiceState.isStopped(context));
        push.receive(new ControlPacket(new Packet.Head(3, 7), 3, "{\"\":9}"));

        push.receive(new MessagePacket(new Packet.Head(4, 7), 0, 4,
                "example-app\nsender\n{\"m_content\":{\"n_type\":1,\"n_title\":\"Hello\",\"n_content\":\"from the example\"}}"));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
        }

        String url = System.getProperty("jpush.report.url");
        ReportServer server = url == null ? new ReportServer() : null;
        try {
            JPushConfig.setReportUrl(context, 2, url != null ? url : server.url("/report"));
            JPushConfig.saveResult(context, "example-result");
            HttpReportTask.execute(context);
            if (server != null) {
                ReportServer.Report r = server.next(5);
                System.out.println(r == null ? "no report arrived"
                        : "report: " + r.method + " " + r.path + " " + r.body);
            }
        } finally {
            if (server != null) {
                server.close();
            }
        }
    }

    /** The manifest's meta-data JPUSH_APPKEY, as the app would declare it. */
    public static void setAppKey(Context context, String key) {
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString("JPUSH_APPKEY", key);
    }
}
