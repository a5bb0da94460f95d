/*
 * Relays an alarm broadcast to SaveLogService. It reads the server address, party code and
 * credentials from the broadcast's extras and forwards the same four extras unchanged in a service
 * intent. The upload starts only when a server address is present.
 */
package com.jalrolix.savelog.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrolix.savelog.util.Log;

public class AlarmReceiver extends BroadcastReceiver {

    private String kpiServer, partyCode, userKPI, passKPI;

    @Override
    public void onReceive(Context context, Intent intent) {

        kpiServer = intent.getStringExtra("kpiServer");
        partyCode = intent.getStringExtra("partyCode");
        userKPI = intent.getStringExtra("userKPI");
        passKPI = intent.getStringExtra("passKPI");

        Log.d("AlarmReceiver kpiServer: " + kpiServer
                + " process id: " + android.os.Process.myPid()
                + " thread id: " + android.os.Process.myTid());

        // With no server address nothing is started, since SaveLogService would stop on the same
        // check anyway.
        if (kpiServer == null || kpiServer.isEmpty()) {
            Log.d("AlarmReceiver sendRequest " + kpiServer
                    + " partyCode: " + partyCode);
            return;
        }

        // start the service that sends the stored logs
        Intent service = new Intent(context, SaveLogService.class);
        service.putExtra("kpiServer", kpiServer);
        service.putExtra("partyCode", partyCode);
        service.putExtra("userKPI", userKPI);
        // A null user or password is passed on as is; SaveLogService replaces it with a default
        // from Const.
        service.putExtra("passKPI", passKPI);
        context.startService(service);

    }

}
