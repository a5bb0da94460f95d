/*
 * Uploads stored log rows to the KPI server in batches. onHandleIntent takes the server address,
 * party code and credentials from the intent and falls back to Const defaults for empty
 * credentials. It then loops: it reads a batch through LogHelper, posts it as one JSON form field,
 * and deletes those rows only when the server answers HTTP 200 with errorCode "0". The loop ends
 * early on an empty batch or any failed send, so rows left in the database wait for the next run.
 */
package com.jalrolix.savelog.service;

import android.app.IntentService;
import android.content.Intent;

import com.jalrolix.savelog.Const;
import com.jalrolix.savelog.helper.LogHelper;
import com.jalrolix.savelog.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SaveLogService extends IntentService {

    private String kpiServer, partyCode, userKPI, passKPI;

    public SaveLogService() {
        super(SaveLogService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            if (intent != null) {
                kpiServer = intent.getStringExtra("kpiServer");
                partyCode = intent.getStringExtra("partyCode");
                userKPI = intent.getStringExtra("userKPI");
                passKPI = intent.getStringExtra("passKPI");

                // The isEmpty check alongside the null check means an empty extra is treated like
                // a missing one.
                if (userKPI == null || userKPI.isEmpty()) {
                    userKPI = Const.USER_KPI;
                }
                if (passKPI == null || passKPI.isEmpty()) {
                    passKPI = Const.PASS_KPI;
                }

                Log.d("SaveLogService onHandleIntent kpiServer: " + kpiServer
                        + " process id: " + android.os.Process.myPid()
                        + " thread id: " + android.os.Process.myTid());

                if (kpiServer == null || kpiServer.isEmpty()) {
                    Log.d("SaveLogService onHandleIntent sendRequest " + kpiServer
                            + " partyCode: " + partyCode);
                    return;
                }

                // send stored logs in batches
                LogHelper logHelper = new LogHelper(getApplicationContext());
                int countRow = logHelper.countLog();
                int maxSend = Const.LIMIT_ROW;
                // Declared outside the loop, so if getLog throws, jsonLog still holds the previous
                // batch and the finally block takes the not-OK branch rather than the no-data one.
                JSONArray jsonLog = null;
                // Integer division plus one gives one extra pass. With 250 rows and a limit of
                // 100, total is 250/100+1 = 3. With 0 rows it is 1, and that single pass finds no
                // data and stops.
                int total = countRow / maxSend + 1;
                for (int i = 0; i < total; i++) {
                    boolean isOK = false;
                    try {
                        // The limit is handed over as a string and no offset is passed, so the
                        // pass after a successful send reads again after that batch has been
                        // deleted.
                        jsonLog = logHelper.getLog("" + maxSend);
                        if (jsonLog != null && jsonLog.length() > 0) {
                            // A new client, with connection and read timeouts from Const, is built
                            // for every batch.
                            HttpParams httpParameters = new BasicHttpParams();
                            HttpConnectionParams.setConnectionTimeout(httpParameters, Const.HTTP_CONNECTION_TIMEOUT);
                            HttpConnectionParams.setSoTimeout(httpParameters, Const.HTTP_SOCKET_TIMEOUT);
                            HttpClient httpclient = new DefaultHttpClient(httpParameters);
                            HttpPost httppost = new HttpPost(kpiServer);
                            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                            JSONObject jsObj = new JSONObject();
                            jsObj.put("partyCode", partyCode);
                            jsObj.put("data", jsonLog);
                            jsObj.put("userKPI", userKPI);
                            jsObj.put("passKPI", passKPI);
                            // The whole payload (party code, rows and credentials) goes as a
                            // single URL-encoded form field named "data" that holds the JSON text.
                            nameValuePairs.add(new BasicNameValuePair("data", jsObj.toString()));
                            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                            //Execute and get the response.
                            HttpResponse response = httpclient.execute(httppost);
                            // Any other status leaves isOK false, so the finally block ends the
                            // run and keeps the rows.
                            if (response.getStatusLine().getStatusCode() == 200) {
                                Log.d("SaveLogService onHandleIntent httpclient.execute: " + jsonLog.get(0));
                                HttpEntity entity = response.getEntity();
                                String result = EntityUtils.toString(entity);
                                JSONObject jsonResult = new JSONObject(result);
                                // getString throws when the reply lacks errorCode or is not JSON;
                                // the catch logs it and the batch counts as failed.
                                if (jsonResult.getString("errorCode").equals("0")) {
                                    Log.d("SaveLogService onHandleIntent sendRequest OK");
                                    isOK = true;
                                    //delete log
                                    logHelper.delete(jsonLog);
                                } else {
                                    Log.d("SaveLogService onHandleIntent StringResult: " + result);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("SaveLogService onHandleIntent sendRequest Exception " + e.toString());
                    } finally {
                        // This runs after every pass, including after an exception, and its return
                        // exits the whole method, not just the loop.
                        if (jsonLog == null || jsonLog.length() == 0) {
                            Log.d("SaveLogService onHandleIntent No Log Data. BREAK HERE");
                            stopSelf();
                            return;
                        }
                        // One failed batch stops the remaining batches too, so an unstable network
                        // costs at most one attempt per run.
                        if (!isOK) {
                            Log.d("SaveLogService onHandleIntent NETWORK NOT STABLE for Send Log. BREAK HERE");
                            stopSelf();
                            return;
                        }
                    }
                }
            } else {
                Log.d("SaveLogService onHandleIntent intent NULL"
                        + " process id: " + android.os.Process.myPid()
                        + " thread id: " + android.os.Process.myTid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
