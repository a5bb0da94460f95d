/*
 * Stands in for Android in Robolectric tests. phone() prepares a GSM phone with granted
 * permissions, a fixed IMEI and a fixed cell. Tests then drive the library and call
 * runStartedServices or fireAlarm to play the steps Android would take on its own. Started
 * services wait in a queue on the application's shadow until drained, and alarms stay scheduled
 * until fired, so nothing runs unless a test asks for it. storeRows fills the log table directly,
 * bypassing SaveLog.
 */
package com.jalrolix.savelog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.jalrolix.savelog.helper.LogHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The system's part in the tests: the phone, install-time permissions and started services. */
final class Host {

    /**
     * The tests compare these values with the imei, lacId and cellId columns.
     */
    static final String IMEI = "356938035643809";
    static final int LAC = 21;
    static final int CID = 1234;

    /** A GSM phone that granted the library's permissions at install, as on targetSdkVersion 22. */
    static Application phone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so no permission check inside the library
        // fails.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(LAC, CID);
        shadowOf(telephony).setCellLocation(cell);
        shadowOf(telephony).setDeviceId(IMEI);
        return app;
    }

    /** Runs each service that was started, as Android would, on the intent that started it. */
    static void runStartedServices(Application app) throws Exception {
        Intent intent;
        // Drains the queue until it is empty, so a service started while this loop runs also gets
        // run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            // create, one handleIntent and destroy mirror a single IntentService run.
            Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
        }
    }

    static ShadowAlarmManager alarms(Application app) {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Android fires the next alarm: its broadcast reaches AlarmReceiver, whose service then runs. */
    static void fireAlarm(Application app) throws Exception {
        ShadowAlarmManager alarms = alarms(app);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's broadcast is queued on the main looper. Idling the looper delivers it, and
        // the receiver starts its service before the queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices(app);
    }

    /** Stores count rows that started at startTime, each with its own requestID. */
    static void storeRows(LogHelper logHelper, int count, long startTime) {
        // Only startTime and requestID are set, so the other columns stay null. With a startTime
        // of 1000 the requestIDs are "1000-0", "1000-1" and so on.
        SQLiteDatabase db = logHelper.getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put("startTime", startTime + "");
            values.put("requestID", startTime + "-" + i);
            db.insert("log", null, values);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }
}
