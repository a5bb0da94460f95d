/*
 * Runs SaveLog.sendLog against a local HTTP server under Robolectric. The server decodes each
 * upload into posts and answers with the JSON held in answer. Tests trigger the upload by firing
 * the scheduled alarm through Host. Rows are seeded directly with Host.storeRows, and the
 * assertions check what was posted and whether the store was emptied.
 */
package com.jalrolix.savelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.jalrolix.savelog.helper.LogHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    private Application app;
    private LogHelper logHelper;
    private HttpServer server;
    private String kpiServer;
    /**
     * Every decoded upload body, in the order it arrived.
     */
    private final List<JSONObject> posts = new ArrayList<>();
    /**
     * errorCode "0" means the rows were accepted and get deleted; any other code keeps them.
     */
    private String answer = "{\"errorCode\":\"0\"}";

    @Before
    public void setUp() throws Exception {
        app = Host.phone();
        logHelper = new LogHelper(app);
        // Port 0 lets the system pick a free port, which is read back to build kpiServer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/kpi", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                // The body is a single form field, data=<URL-encoded JSON>, so the prefix is cut
                // before decoding.
                posts.add(new JSONObject(URLDecoder.decode(form.substring("data=".length()), "UTF-8")));
            } catch (Exception e) {
                // A body that doesn't parse is not recorded.
                throw new RuntimeException(e);
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        kpiServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/kpi";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void uploadsStoredRowsWhenAlarmFires() throws Exception {
        Host.storeRows(logHelper, 2, 1000L);

        SaveLog.sendLog(app, kpiServer, "P01", "user", "pass", 15);
        // The interval argument is in minutes, so 15 becomes 900000 ms.
        assertEquals(15 * 60 * 1000, Host.alarms(app).peekNextScheduledAlarm().getIntervalMs());
        Host.fireAlarm(app);

        assertEquals(1, posts.size());
        JSONObject post = posts.get(0);
        assertEquals("P01", post.getString("partyCode"));
        assertEquals("user", post.getString("userKPI"));
        assertEquals("pass", post.getString("passKPI"));
        // The first posted row is the first one stored.
        assertEquals("1000-0", post.getJSONArray("data").getJSONObject(0).getString("requestID"));
        assertEquals(2, post.getJSONArray("data").length());
        assertEquals(0, logHelper.countLog());
    }

    @Test
    public void laterSendLogReplacesServerAndCredentials() throws Exception {
        Host.storeRows(logHelper, 2, 1000L);

        // Only the second call's server and credentials are used, so one post arrives and it
        // carries the new user.
        SaveLog.sendLog(app, kpiServer.replace("/kpi", "/old"), "P00", "old", "old", 15);
        SaveLog.sendLog(app, kpiServer, "P01", "user", "pass", 15);
        Host.fireAlarm(app);

        assertEquals(1, posts.size());
        assertEquals("user", posts.get(0).getString("userKPI"));
        assertEquals(0, logHelper.countLog());
    }

    @Test
    public void rowsStayWhenServerRefusesOrIsDown() throws Exception {
        Host.storeRows(logHelper, 2, 1000L);
        SaveLog.sendLog(app, kpiServer, "P01", "user", "pass", 15);

        // The server answers but refuses the upload, so both rows stay.
        answer = "{\"errorCode\":\"1\"}";
        Host.fireAlarm(app);
        assertEquals(1, posts.size());
        assertEquals(2, logHelper.countLog());

        // With the server down the upload fails, and the rows still stay.
        server.stop(0);
        Host.fireAlarm(app);
        assertEquals(2, logHelper.countLog());
    }

    @Test
    public void sendsMoreThanFiftyRowsInBatches() throws Exception {
        // 120 rows go out as batches of 50, 50 and 20.
        Host.storeRows(logHelper, 120, 1000L);

        SaveLog.sendLog(app, kpiServer, "P01", "user", "pass", 15);
        Host.fireAlarm(app);

        assertEquals(3, posts.size());
        assertEquals(50, posts.get(0).getJSONArray("data").length());
        assertEquals(20, posts.get(2).getJSONArray("data").length());
        assertEquals(0, logHelper.countLog());
    }

    @Test
    public void emptyKpiServerSchedulesNothing() {
        SaveLog.sendLog(app, "", "P01", "user", "pass", 15);

        // An empty server URL schedules no alarm at all.
        assertNull(Host.alarms(app).peekNextScheduledAlarm());
    }
}
