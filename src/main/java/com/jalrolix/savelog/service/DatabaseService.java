/*
 * Stores one log record per intent. onHandleIntent runs off the main thread under IntentService,
 * takes the LogObj serialized in the "logObj" extra, and calls deleteExpired and then insertLog on
 * a fresh LogHelper, so the pruning step runs before every insert.
 */
package com.jalrolix.savelog.service;

import android.app.IntentService;
import android.content.Intent;

import com.jalrolix.savelog.helper.LogHelper;
import com.jalrolix.savelog.obj.LogObj;
import com.jalrolix.savelog.util.Log;

public class DatabaseService extends IntentService {

    private LogHelper logHelper;
    private LogObj logObj;

    public DatabaseService() {
        super(DatabaseService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            if (intent != null) {
                // A missing extra gives null, and an extra of another type throws
                // ClassCastException, which the outer catch only prints.
                logObj = (LogObj) intent.getSerializableExtra("logObj");
                Log.d("DatabaseService onHandleIntent"
                        + " process id: " + android.os.Process.myPid()
                        + " thread id: " + android.os.Process.myTid());
                //insert DB
                logHelper = new LogHelper(getApplicationContext());
                logHelper.deleteExpired();
                logHelper.insertLog(logObj);
            } else {
                Log.d("DatabaseService onHandleIntent intent NULL"
                        + " process id: " + android.os.Process.myPid()
                        + " thread id: " + android.os.Process.myTid());
            }
        } catch (Exception e) {
            // Failures are printed and dropped, and the record is not retried.
            e.printStackTrace();
        }
    }
}
