/*
 * Measures one network request and queues its record for storage. The constructor snapshots the
 * device's mobile byte counters, fills a LogObj with the caller's details and registers a
 * signal-strength listener. saveLogRequest or saveLogException then adds timing, result, the
 * static PhoneState.dBm and the byte deltas, unregisters the listener and passes the LogObj to
 * DatabaseService as the "logObj" intent extra. Separately, the static sendLog schedules a
 * repeating broadcast to AlarmReceiver carrying server and credential extras.
 */
package com.jalrolix.savelog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jalrolix.savelog.listener.PhoneState;
import com.jalrolix.savelog.obj.LogObj;
import com.jalrolix.savelog.service.AlarmReceiver;
import com.jalrolix.savelog.service.DatabaseService;
import com.jalrolix.savelog.util.Log;
import com.jalrolix.savelog.util.Utils;

import java.util.Calendar;
import java.util.Date;

public class SaveLog {

    /**
     * Read at construction and again at save time; their differences become download and upload.
     * The counters are device-wide, so any other mobile traffic in that window is included.
     */
    private long begin_MobileRxBytes;
    private long end_MobileRxBytes;
    private long begin_MobileTxBytes;
    private long end_MobileTxBytes;
    private Context mContext;
    private LogObj logObj;
    private PhoneState listener;
    private TelephonyManager telephony;
    /**
     * Static, so every sendLog call overwrites the same two references.
     */
    private static AlarmManager alarmMgr;
    private static PendingIntent alarmIntent;

    public SaveLog(Context context , String appName, String userName, String urlRequest, String latitude, String longitude)
    {
        try {
            // On a thread other than the main one a Looper is prepared, so the thread has one when
            // the listener below is created and registered; prepare throws if the thread already
            // has a Looper, which the inner catch absorbs.
            if(Looper.myLooper() != Looper.getMainLooper()) {
                try
                {
                    Looper.prepare();
                }
                catch (Exception e)
                {
                   e.printStackTrace();
                }
            }
            mContext = context;
            begin_MobileRxBytes = TrafficStats.getMobileRxBytes();
            begin_MobileTxBytes = TrafficStats.getMobileTxBytes();
            logObj = new LogObj();
            logObj.setUserName(userName);
            logObj.setAppName(appName);
            logObj.setUrlRequest(urlRequest);
            logObj.setLatitude(latitude);
            logObj.setLongitude(longitude);

            Log.d("SaveLog() process id: " + android.os.Process.myPid() + " thread id: " + android.os.Process.myTid() +
                     " appName " + appName + " userName " + userName);
            // The signal saved later comes from the static PhoneState.dBm, shared by every
            // listener, so it holds the latest update from any instance.
            listener = new PhoneState(Utils.getRand(9999));
            telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if(telephony != null)
                telephony.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
        }
        catch (Exception e) {
            // Failures are printed and swallowed; if one happens before logObj exists, later save
            // calls fail inside their own catch and queue nothing.
            e.printStackTrace();
        }
    }

    public void saveLogRequest(String responseCode, Date startTime, Date endTime, String requestID)
    {
        try
        {
            logObj.setResponseCode(responseCode);
            logObj.setStartTime(Utils.convertDate(startTime));
            logObj.setEndTime(Utils.convertDate(endTime));
            logObj.setRequestID(requestID);
            logObj.setSignal(PhoneState.dBm+"");

            end_MobileRxBytes = TrafficStats.getMobileRxBytes();
            end_MobileTxBytes = TrafficStats.getMobileTxBytes();
            // Example: 1,000 bytes at start and 5,500 now give download 4,500.
            long download = end_MobileRxBytes - begin_MobileRxBytes;
            long upload = end_MobileTxBytes - begin_MobileTxBytes;
            logObj.setDownload(download);
            logObj.setUpload(upload);

            Log.d("SaveLog saveLogRequest requestID: "+requestID +" process id: " + android.os.Process.myPid() +
                     " thread id: " + android.os.Process.myTid());
            // The listener is not registered again, so a second save call on this instance gets no
            // fresh signal updates from it.
            if(telephony != null)
                telephony.listen(listener, PhoneStateListener.LISTEN_NONE);

            if (mContext != null) {
               Intent service = new Intent(mContext,DatabaseService.class);
               // Nothing is queued when mContext is null.
               service.putExtra("logObj",logObj);
               mContext.startService(service);
               Log.d("SaveLog context.startService DatabaseService");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveLogException(Exception ex , Date startTime, Date endTime, String requestID)
    {
        try
        {
            // Same steps as saveLogRequest, but with a fixed code and the exception text from
            // Utils.getException.
            logObj.setResponseCode("EXCEPTION");
            logObj.setErrorDescription(Utils.getException(mContext,ex));
            logObj.setStartTime(Utils.convertDate(startTime));
            logObj.setEndTime(Utils.convertDate(endTime));
            logObj.setRequestID(requestID);
            logObj.setSignal(PhoneState.dBm+"");
            end_MobileRxBytes = TrafficStats.getMobileRxBytes();
            end_MobileTxBytes = TrafficStats.getMobileTxBytes();
            long download = end_MobileRxBytes - begin_MobileRxBytes;
            long upload = end_MobileTxBytes - begin_MobileTxBytes;
            logObj.setDownload(download);
            logObj.setUpload(upload);

            Log.d("SaveLog saveLogException requestID: "+requestID +" process id: " + android.os.Process.myPid() +
                     " thread id: " + android.os.Process.myTid());
            if(telephony != null)
                telephony.listen(listener, PhoneStateListener.LISTEN_NONE);

            if(mContext != null) {
               Intent service = new Intent(mContext,DatabaseService.class);
               service.putExtra("logObj",logObj);
               mContext.startService(service);
             }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendLog(Context context, String kpiServer,String partyCode,String userKPI,String passKPI, int intervalMin)
    {
        try
        {
            // So 0 or a negative value schedules every minute.
            if(intervalMin <  1) intervalMin = 1;

            // With a null or empty server nothing is scheduled, and an alarm set by an earlier
            // call stays active.
            if (kpiServer != null && !kpiServer.isEmpty())
            {
                alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("kpiServer",kpiServer);
                intent.putExtra("partyCode",partyCode);
                intent.putExtra("userKPI",userKPI);
                intent.putExtra("passKPI",passKPI);
                // A later call matches the existing PendingIntent and puts its own extras in it.
                // setRepeating then replaces the earlier alarm.
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis());
                // The first trigger is midnight today with the current seconds kept, never later
                // than now, so the alarm fires at once and then every interval.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                // The interval is computed in int: 30 gives 1,800,000 ms, and values above 35,791
                // wrap.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 1000*60*intervalMin, alarmIntent);
                Log.d("SaveLog sendLog interval: " + intervalMin + " minutes process id: " + android.os.Process.myPid() +
                        " thread id: " + android.os.Process.myTid());

            }
            else
                Log.d("SaveLog sendRequest "+kpiServer+" partyCode: "+partyCode);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}
