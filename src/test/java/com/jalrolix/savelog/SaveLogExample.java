/*
 * Runs the library end to end against a real KPI server. Two SaveLog calls queue their rows, and
 * the started services store them. sendLog then schedules an upload, and firing the alarm sends
 * the rows.
 */
package com.jalrolix.savelog;

import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.jalrolix.savelog.helper.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * The library's example, with Robolectric as the host: an app saves two requests, one of them an
 * exception, and sends its logs to the KPI server given as -Dkpi.server. Host does the system's
 * part. It is left out of the plain test run; the README gives the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLogExample {

    @Test
    public void run() throws Exception {
        String kpiServer = System.getProperty("kpi.server");
        // Stops with a message when the property is missing.
        assertNotNull("give the KPI server as -Dkpi.server=http://127.0.0.1:PORT/", kpiServer);
        Application app = Host.phone();
        LogHelper store = new LogHelper(app);

        // the app's calls
        SaveLog search = new SaveLog(app, "ExampleApp", "alice", "https://example.com/search", "21.03", "105.85");
        Date start = new Date();
        search.saveLogRequest("200", start, new Date(), "search-" + start.getTime());
        SaveLog pay = new SaveLog(app, "ExampleApp", "alice", "https://example.com/pay", "21.03", "105.85");
        start = new Date();
        pay.saveLogException(new SocketTimeoutException("connect timed out"), start, new Date(), "pay-" + start.getTime());
        // Saving only starts a service, so the rows reach the store once the service has run.
        Host.runStartedServices(app);
        System.out.println("stored: " + store.getLog(null));

        // User and pass are empty. 15 is the interval in minutes, as SendLogTest checks.
        SaveLog.sendLog(app, kpiServer, "P01", "", "", 15);
        Host.fireAlarm(app);
        // Zero rows remain if the server answered errorCode "0"; otherwise the rows are kept.
        System.out.println("left in the store after sending to " + kpiServer + ": " + store.countLog() + " rows");
    }
}
