package cn.jpush.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.jpush.android.Constants;
import cn.jpush.android.JPushConfig;
import cn.jpush.example.PushExample;
import cn.jpush.example.ReportServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The push library's HTTP reports. The report itself cannot be sent: its HTTP method and
 * charset names are blanked strings (HttpReportTask: "Invalid HTTP method", HttpHelper.postJson:
 * UnsupportedEncodingException, -4). These tests cover the checks made before that point, and
 * how a fetch ends on an error status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpReportTest {

    private Application app;
    private ReportServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        PushExample.setAppKey(app, "test-app-key");
        Constants.init(app);
        server = new ReportServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void plainHttpIsRefusedOffThisDevice() throws Exception {
        JPushConfig.setReportUrl(app, 2, "http://report.example/r");
        assertEquals(-1, HttpHelper.postJson(app, new JSONObject().put("a", 1), false));
        assertTrue(Codec.allowsHttp(server.url("/r")));
        assertFalse(Codec.allowsHttp("http://127.0.0.1.report.example/r"));
    }

    @Test
    public void withoutAnAppKeyNothingIsSent() throws Exception {
        PushExample.setAppKey(app, "");
        Constants.init(app);
        JPushConfig.setReportUrl(app, 2, server.url("/r"));
        assertEquals(-3, HttpHelper.postJson(app, new JSONObject().put("a", 1), false));
        assertNull(server.next(1));
    }

    @Test
    public void anErrorStatusEndsTheFetchWithoutWaitingToTryAgain() throws Exception {
        // The server answers 400 Bad Request: the fetch's header names are blanked strings.
        Thread fetch = new Thread(() -> HttpHelper.fetchString(server.url("/r"), 0, 10000));
        Thread download = new Thread(() -> HttpHelper.fetchBytes(server.url("/r"), 0, 10000, 0));
        fetch.start();
        download.start();
        fetch.join(5000);
        download.join(5000);
        assertFalse("the fetch is waiting to try again", fetch.isAlive());
        assertFalse("the download is waiting to try again", download.isAlive());
    }

    @Test
    public void aDownloadFromAnUnreachableServerTriesAgainAsTheCallerAsks() throws Exception {
        int port;
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/r";
        // One retry 200 ms later, not the five retries 5 s to 25 s apart of the library's default.
        Thread download = new Thread(() -> HttpHelper.fetchBytes(url, 1, 200, 0));
        download.start();
        download.join(5000);
        assertFalse("the download is still waiting to try again", download.isAlive());
    }
}
