package cn.jpush.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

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

/** P1: the push library's HTTP report goes to the report address the settings give. */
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
    public void aSavedDeviceResultIsReportedToTheReportAddress() throws Exception {
        JPushConfig.setReportUrl(app, 2, server.url("/report"));
        JPushConfig.saveResult(app, "result-1");
        JPushConfig.setReportPending(app, true);

        HttpReportTask.execute(app);

        ReportServer.Report r = server.next(20);
        assertNotNull("no report reached the server", r);
        assertEquals("POST", r.method);
        assertEquals("/report", r.path);
        // every key of the report is a blanked string, so the object holds one "" entry
        assertEquals("", new JSONObject(r.body).getString(""));
        String auth = null;
        for (java.util.List<String> values : r.headers.values()) {
            for (String v : values) {
                String text = new String(Base64.decode(v, Base64.DEFAULT));
                if (text.startsWith("test-app-key:")) {
                    auth = text;
                }
            }
        }
        assertNotNull("the report is not signed with the app key", auth);
    }

    @Test
    public void theServersAnswerIsPassedBack() throws Exception {
        JPushConfig.setReportUrl(app, 2, server.url("/r"));
        JSONObject body = new JSONObject().put("a", 1);
        assertEquals(200, HttpHelper.postJson(app, body, false));
        server.status = 401;
        assertEquals(401, HttpHelper.postJson(app, body, false));
        server.status = 404;
        assertEquals(404, HttpHelper.postJson(app, body, false));
        server.status = 503;
        assertEquals(500, HttpHelper.postJson(app, body, false));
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
}
