/*
 * Checks what SaveLog writes to the log table under Robolectric. Each test sets up the phone
 * through Host and may adjust traffic counters, signal, network or permissions. It then calls
 * SaveLog, runs the started services and reads the rows back through LogHelper. Other tests check
 * how the store prunes itself, deletes by request ID and names mobile network types. Every row
 * assertion depends on Host.runStartedServices, because saving only queues a service.
 */
package com.jalrolix.savelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.jalrolix.savelog.helper.LogHelper;
import com.jalrolix.savelog.util.Info;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLogTest {

    private Application app;
    /**
     * Built on the same application, so it reads the database that the started services write.
     */
    private LogHelper logHelper;

    @Before
    public void setUp() throws Exception {
        app = Host.phone();
        logHelper = new LogHelper(app);
    }

    /**
     * Fails unless the table holds exactly one row, and returns that row.
     */
    private JSONObject onlyRow() throws Exception {
        JSONArray rows = logHelper.getLog(null);
        assertEquals(1, rows.length());
        return rows.getJSONObject(0);
    }

    /**
     * Makes a connected mobile network of the given subtype the active network; the networkType
     * column and getInternetType follow it.
     */
    private void mobileNetwork(int subType) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, subType, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void savesAnsweredRequest() throws Exception {
        // The counters read when SaveLog is built form the baseline, which the save subtracts from
        // later readings.
        ShadowTrafficStats.setMobileRxBytes(1000);
        ShadowTrafficStats.setMobileTxBytes(200);
        SaveLog saveLog = new SaveLog(app, "shop", "alice", "http://shop/cart", "10.5", "106.7");
        // Download is 4500 - 1000 = 3500 and upload is 700 - 200 = 500.
        ShadowTrafficStats.setMobileRxBytes(4500);
        ShadowTrafficStats.setMobileTxBytes(700);
        saveLog.saveLogRequest("200", new Date(1000L), new Date(2500L), "req-1");
        Host.runStartedServices(app);

        JSONObject row = onlyRow();
        assertEquals("shop", row.getString("appName"));
        assertEquals("alice", row.getString("userName"));
        assertEquals("http://shop/cart", row.getString("urlRequest"));
        assertEquals("10.5", row.getString("latitude"));
        assertEquals("106.7", row.getString("longitude"));
        assertEquals("200", row.getString("responseCode"));
        assertEquals("req-1", row.getString("requestID"));
        // Dates are stored as epoch milliseconds in text.
        assertEquals("1000", row.getString("startTime"));
        assertEquals("2500", row.getString("endTime"));
        assertEquals(3500, row.getLong("download"));
        assertEquals(500, row.getLong("upload"));
        // A successful request stores a blank error, not null.
        assertEquals("", row.getString("errorDescription"));
    }

    @Test
    public void savesFailedRequest() throws Exception {
        SaveLog saveLog = new SaveLog(app, "shop", "bob", "http://shop/pay", "0", "0");
        saveLog.saveLogException(new java.net.SocketTimeoutException("read timed out"),
                new Date(3000L), new Date(18000L), "req-2");
        Host.runStartedServices(app);

        JSONObject row = onlyRow();
        // When an exception is saved, the response code column holds a fixed marker instead of an
        // HTTP status.
        assertEquals("EXCEPTION", row.getString("responseCode"));
        // The exception's toString: class name, a colon, then the message.
        assertEquals("java.net.SocketTimeoutException: read timed out", row.getString("errorDescription"));
        assertEquals("req-2", row.getString("requestID"));
        assertEquals("18000", row.getString("endTime"));
    }

    @Test
    public void savesSignalFromListener() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        SaveLog saveLog = new SaveLog(app, "shop", "alice", "http://shop", "0", "0");
        // Android hands the GSM signal in ASU to the listener that SaveLog registered.
        shadowOf(telephony).getListener().onSignalStrengthChanged(20);
        saveLog.saveLogRequest("200", new Date(), new Date(), "req-3");
        Host.runStartedServices(app);

        assertEquals("-73", onlyRow().getString("signal"));
    }

    @Test
    public void prunesStoreBeforeInsertOverMaxRow() throws Exception {
        long now = System.currentTimeMillis();
        // 100 rows that are one minute past the expiry age.
        Host.storeRows(logHelper, 100, now - Const.EXP_DATE - 60000);
        // Adds MAX_ROW - 99 fresh rows, so the table holds MAX_ROW + 1 rows before the save.
        Host.storeRows(logHelper, Const.MAX_ROW - 99, now);

        new SaveLog(app, "shop", "alice", "http://shop", "0", "0")
                .saveLogRequest("200", new Date(now), new Date(now), "req-4");
        Host.runStartedServices(app);

        // 2001 rows: the 100 expired go, then the first LIMIT_ROW, then the new row comes in.
        JSONArray rows = logHelper.getLog(null);
        assertEquals(Const.MAX_ROW - 99 - Const.LIMIT_ROW + 1, rows.length());
        // No expired row survives, and every row left has a startTime at or after now.
        for (int i = 0; i < rows.length(); i++)
            assertTrue(Long.parseLong(rows.getJSONObject(i).getString("startTime")) >= now);
        // countLog, deleteFirstRow and getLog each close their cursor.
        assertTrue(ShadowCloseGuard.getErrors().toString(), ShadowCloseGuard.getErrors().isEmpty());
    }

    @Test
    public void deleteExpiredKeepsEverythingUpToMaxRow() throws Exception {
        // MAX_ROW rows in all, 100 of them expired.
        Host.storeRows(logHelper, 100, System.currentTimeMillis() - Const.EXP_DATE - 60000);
        Host.storeRows(logHelper, Const.MAX_ROW - 100, System.currentTimeMillis());

        logHelper.deleteExpired();

        // At exactly MAX_ROW rows deleteExpired removes nothing, expired rows included, so expiry
        // alone does not trigger deletion at this size.
        assertEquals(Const.MAX_ROW, logHelper.countLog());
    }

    @Test
    public void deleteRemovesEveryRowOfEachRequestID() throws Exception {
        // Two saves use requestID "a" and one uses "b".
        for (String requestID : new String[]{"a", "a", "b"}) {
            new SaveLog(app, "shop", "alice", "http://shop", "0", "0")
                    .saveLogRequest("200", new Date(), new Date(), requestID);
        }
        Host.runStartedServices(app);

        // delete takes an array of objects that carry a requestID, and removes every row with each
        // of those IDs.
        logHelper.delete(new JSONArray("[{\"requestID\":\"a\"}]"));

        assertEquals("b", onlyRow().getString("requestID"));
    }

    @Test
    public void rowCarriesDeviceAndNetworkFacts() throws Exception {
        mobileNetwork(TelephonyManager.NETWORK_TYPE_LTE);
        new SaveLog(app, "shop", "alice", "http://shop", "0", "0")
                .saveLogRequest("200", new Date(), new Date(), "req-5");
        Host.runStartedServices(app);

        JSONObject row = onlyRow();
        assertEquals("1.0", row.getString("appVersion"));
        assertEquals(Build.VERSION.RELEASE, row.getString("osVersion"));
        assertEquals(Host.IMEI, row.getString("imei"));
        assertEquals(Build.MODEL, row.getString("deviceModel"));
        // Cell and area come from the GSM cell location that Host set.
        assertEquals(Host.CID + "", row.getString("cellId"));
        assertEquals(Host.LAC + "", row.getString("lacId"));
        assertEquals("LTE", row.getString("networkType"));
        // The ip column must be one of this machine's non-loopback IPv4 addresses, or blank if the
        // machine has none.
        List<String> ownIPv4 = new ArrayList<>();
        for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress address : Collections.list(intf.getInetAddresses()))
                if (address instanceof Inet4Address && !address.isLoopbackAddress())
                    ownIPv4.add(address.getHostAddress());
        assertTrue(row.getString("ip") + " not in " + ownIPv4,
                ownIPv4.isEmpty() ? row.getString("ip").isEmpty() : ownIPv4.contains(row.getString("ip")));
    }

    @Test
    public void savesRowOnCdmaPhoneWithoutPhonePermission() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A CDMA cell location has no GSM cell or area, so both columns end up blank.
        shadowOf(telephony).setCellLocation(new CdmaCellLocation());
        // Without READ_PHONE_STATE, the imei column falls back to ANDROID_ID.
        shadowOf(telephony).setReadPhoneStatePermission(false);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        new SaveLog(app, "shop", "alice", "http://shop", "0", "0")
                .saveLogRequest("200", new Date(), new Date(), "req-6");
        Host.runStartedServices(app);

        JSONObject row = onlyRow();
        assertEquals("", row.getString("cellId"));
        assertEquals("", row.getString("lacId"));
        assertEquals("9774d56d682e549c", row.getString("imei"));
    }

    @Test
    public void namesMobileNetworks() {
        Info info = new Info(app);
        // Each call replaces the active network, so one Info reads the current subtype every time.
        mobileNetwork(TelephonyManager.NETWORK_TYPE_EHRPD);
        assertEquals("EHRPD", info.getInternetType());
        mobileNetwork(TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("UMTS", info.getInternetType());
    }
}
