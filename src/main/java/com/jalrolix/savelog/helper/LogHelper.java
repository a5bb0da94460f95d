/*
 * Keeps request records in a local SQLite table named "log" and moves them in and out as JSON.
 * insertLog stores a LogObj together with device and network details read at insert time. getLog
 * returns up to a given number of rows as a JSONArray keyed by column names, and delete removes
 * rows by the requestID values in such an array. deleteExpired trims the table once it holds more
 * than MAX_ROW rows. On their normal path, methods that open the database close it before
 * returning.
 */
package com.jalrolix.savelog.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalrolix.savelog.Const;
import com.jalrolix.savelog.obj.LogObj;
import com.jalrolix.savelog.util.Info;
import com.jalrolix.savelog.util.Log;
import com.jalrolix.savelog.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogHelper extends SQLiteOpenHelper {

    /**
     * Raising VERSION runs onUpgrade, which drops the table, so every stored record is lost.
     */
    static int VERSION = 5;
    String TABLE_NAME = "log";
    /**
     * These strings are both column names and the JSON keys written by getLog and read by delete,
     * so renaming one changes the schema and the payload.
     */
    String id = "id";
    String appName = "appName";
    String appVersion = "appVersion";
    String osVersion = "osVersion";
    String imei = "imei";
    String deviceModel = "deviceModel";
    String ip = "ip";
    String networkType = "networkType";
    String latitude = "latitude";
    String longitude = "longitude";
    String signal = "signal";
    String cellId = "cellId";
    String lacId = "lacId";
    String userName = "userName";
    String urlRequest = "urlRequest";
    String startTime = "startTime";
    String endTime = "endTime";
    String responseCode = "responseCode";
    String requestID = "requestID";
    String errorDescription = "errorDescription";
    String download = "download";
    String upload = "upload";

    private Context mContext;
    private Info info;
    /**
     * SQLiteOpenHelper creates or upgrades the database on the first getWritableDatabase call, not
     * here.
     */
    public LogHelper(Context context) {
        super(context, Const.DB_NAME, null, VERSION);
        mContext = context;
        info = new Info(mContext);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // id is the only column left out of getLog's JSON; deleteFirstRow relies on AUTOINCREMENT
        // making it grow with each insert.
        String CREATE_LOG_TABLE = "CREATE TABLE " + TABLE_NAME
                + "(" + id + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                +  appName + " TEXT,"
                +  appVersion + " TEXT,"
                +  osVersion + " TEXT,"
                +  imei + " TEXT,"
                +  deviceModel + " TEXT,"
                +  ip + " TEXT,"
                +  networkType + " TEXT,"
                +  latitude + " TEXT,"
                +  longitude + " TEXT,"
                +  signal + " TEXT,"
                +  cellId + " TEXT,"
                +  lacId + " TEXT,"
                +  userName + " TEXT,"
                +  urlRequest + " TEXT,"
                +  startTime + " TEXT,"
                +  endTime + " TEXT,"
                +  responseCode + " TEXT,"
                +  requestID + " TEXT,"
                +  download + " INTEGER ,"
                +  upload + " INTEGER ,"
                +  errorDescription + " TEXT)";

        db.execSQL(CREATE_LOG_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public void insertLog(LogObj logObj)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(appName, logObj.getAppName());
        // App version, OS, device id, model, IP, network type, cell and LAC are read when the row
        // is written, not when the request ran.
        values.put(appVersion, Utils.getAppVersion(mContext));
        values.put(osVersion, Utils.getOsVersion(mContext));
        values.put(imei, Utils.getDeviceId(mContext));
        values.put(deviceModel, Utils.getDeviceName());
        values.put(ip,info.getIp());
        values.put(networkType,info.getInternetType());
        values.put(latitude, logObj.getLatitude());
        values.put(longitude, logObj.getLongitude());
        values.put(signal, logObj.getSignal());
        values.put(cellId,info.getCellId());
        values.put(lacId,info.getLacId());
        values.put(userName, logObj.getUserName());
        values.put(urlRequest, logObj.getUrlRequest());
        values.put(startTime, logObj.getStartTime());
        values.put(endTime, logObj.getEndTime());
        values.put(responseCode, logObj.getResponseCode());
        values.put(requestID, logObj.getRequestID());
        values.put(download, logObj.getDownload());
        values.put(upload, logObj.getUpload());
        values.put(errorDescription, logObj.getErrorDescription());

        // insert returns -1 on failure; that value is only logged.
        long rowId = db.insert(TABLE_NAME,null, values);
        db.close();
        Log.e("LogHelper inserted Log with Row: " +rowId);
    }

    public int countLog()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        // Counts by opening a cursor over every row; an empty table gives 0.
        Cursor cursor = db.query(TABLE_NAME, null,null, null, null, null, null,null);
        int count = cursor.getCount();
        cursor.close();
        db.close();
        return count;
    }

    public JSONArray getLog(String limit) throws JSONException {
        JSONArray jsArray = new JSONArray();
        SQLiteDatabase db = this.getWritableDatabase();
        // limit goes straight into SQL LIMIT: "50" returns at most 50 rows, and null returns all.
        // With no ORDER BY, rows come in SQLite's scan order.
        Cursor cursor = db.query(TABLE_NAME, null,null, null, null, null, null,limit);
        // getColumnIndex returns -1 for a missing column, and the checks in the loop then leave
        // that key out.
        int index_userName = cursor.getColumnIndex(userName);
        int index_appName = cursor.getColumnIndex(appName);
        int index_appVersion = cursor.getColumnIndex(appVersion);
        int index_urlRequest = cursor.getColumnIndex(urlRequest);
        int index_startTime = cursor.getColumnIndex(startTime);
        int index_endTime = cursor.getColumnIndex(endTime);
        int index_ip = cursor.getColumnIndex(ip);
        int index_networkType = cursor.getColumnIndex(networkType);
        int index_imei = cursor.getColumnIndex(imei);
        int index_responseCode = cursor.getColumnIndex(responseCode);
        int index_deviceModel = cursor.getColumnIndex(deviceModel);
        int index_osVersion = cursor.getColumnIndex(osVersion);
        int index_requestID = cursor.getColumnIndex(requestID);
        int index_latitude = cursor.getColumnIndex(latitude);
        int index_longitude = cursor.getColumnIndex(longitude);
        int index_signal = cursor.getColumnIndex(signal);
        int index_errorDescription = cursor.getColumnIndex(errorDescription);
        int index_cellId = cursor.getColumnIndex(cellId);
        int index_lacId = cursor.getColumnIndex(lacId);
        int index_download = cursor.getColumnIndex(download);
        int index_upload = cursor.getColumnIndex(upload);

        while (cursor.moveToNext())
        {
            JSONObject jsObj = new JSONObject();
            if(index_userName >=0)
                jsObj.put(userName,Utils.toBlank(cursor.getString(index_userName)));
            if(index_appName >=0)
                jsObj.put(appName,Utils.toBlank(cursor.getString(index_appName)));
            if(index_appVersion >=0)
                jsObj.put(appVersion,Utils.toBlank(cursor.getString(index_appVersion)));
            if(index_urlRequest >=0)
                jsObj.put(urlRequest,Utils.toBlank(cursor.getString(index_urlRequest)));
            if(index_startTime >=0)
                jsObj.put(startTime,Utils.toBlank(cursor.getString(index_startTime)));
            if(index_endTime >=0)
                jsObj.put(endTime,Utils.toBlank(cursor.getString(index_endTime)));
            if(index_responseCode >=0)
                jsObj.put(responseCode,Utils.toBlank(cursor.getString(index_responseCode)));
            if(index_osVersion >=0)
                jsObj.put(osVersion,Utils.toBlank(cursor.getString(index_osVersion)));
            if(index_imei >=0)
                jsObj.put(imei,Utils.toBlank(cursor.getString(index_imei)));
            if(index_deviceModel >=0)
                jsObj.put(deviceModel,Utils.toBlank(cursor.getString(index_deviceModel)));
            if(index_networkType >=0)
                jsObj.put(networkType,Utils.toBlank(cursor.getString(index_networkType)));
            if(index_ip >=0)
                jsObj.put(ip,Utils.toBlank(cursor.getString(index_ip)));
            if(index_cellId >=0)
                jsObj.put(cellId,Utils.toBlank(cursor.getString(index_cellId)));
            if(index_lacId >=0)
                jsObj.put(lacId,Utils.toBlank(cursor.getString(index_lacId)));
            if(index_requestID >=0)
                jsObj.put(requestID,Utils.toBlank(cursor.getString(index_requestID)));
            if(index_latitude >=0)
                jsObj.put(latitude,Utils.toBlank(cursor.getString(index_latitude)));
            if(index_longitude >=0)
                jsObj.put(longitude,Utils.toBlank(cursor.getString(index_longitude)));
            if(index_signal >=0)
                jsObj.put(signal,Utils.toBlank(cursor.getString(index_signal)));
            // download and upload are read as numbers; a NULL cell reads as 0.
            if(index_download >=0)
                jsObj.put(download,cursor.getLong(index_download));
            if(index_upload >=0)
                jsObj.put(upload,cursor.getLong(index_upload));
            if(index_errorDescription >=0)
                jsObj.put(errorDescription,Utils.toBlank(cursor.getString(index_errorDescription)));

            jsArray.put(jsObj);
        }
        cursor.close();
        db.close();

        Log.d("LogHelper getLog "+jsArray.length());
        return jsArray;
    }

    public void delete(JSONArray jsonLog) throws JSONException {
        // A null or empty array returns without opening the database.
        if(jsonLog != null && jsonLog.length() > 0)
        {
            SQLiteDatabase db = this.getWritableDatabase();
            for(int i = 0; i < jsonLog.length(); i++)
            {
                JSONObject jsObj = jsonLog.getJSONObject(i);
                String _whereClause = requestID + " = ?";
                // Each element needs a requestID key, or getString throws JSONException; every row
                // sharing that ID is deleted, duplicates included.
                String[] _whereArgs = { jsObj.getString(requestID) };
                db.delete(TABLE_NAME, _whereClause, _whereArgs);
            }
            db.close();
            Log.d("LogHelper delete "+jsonLog.length());
        }
    }

    public void  deleteFirstRow()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(TABLE_NAME, null,null, null, null, null,null);
        String rowId = null;
        // walk up to LIMIT_ROW rows and remember the id of the last one reached
        for(int i = 0 ; i < Const.LIMIT_ROW; i++) {
            if (cursor.moveToNext())
                rowId = cursor.getString(cursor.getColumnIndex(id));
        }
        cursor.close();
        Log.d("LogHelper deleteFirstRow rowId : "+rowId);
        if(rowId != null && !rowId.isEmpty()) {
            // Deletes every row with id at or below the remembered one; the column's INTEGER
            // affinity makes the string argument compare as a number. Example: ids 101 to 2100 in
            // scan order give rowId "150" and delete 50 rows; a 30-row table is emptied; an empty
            // table leaves rowId null and nothing is deleted.
            int expired = db.delete(TABLE_NAME, id +"<=?", new String[]{rowId});
            Log.d("LogHelper deleteFirstRow rowId : "+rowId+ " expired "+expired);
        }
        db.close();
    }

    public void deleteExpired()
    {
        int logCount = countLog();
        // Tables of 2000 rows or fewer are never trimmed here.
        if(logCount > Const.MAX_ROW) {
            SQLiteDatabase db = this.getWritableDatabase();
            // getMaximumSize is only logged.
            long max_size = db.getMaximumSize();
            // Cutoff is now minus five days in epoch milliseconds, e.g. now 1,000,000,000,000
            // gives 999,568,000,000. It is bound as a string and compared with startTime as
            // insertLog stored it.
            long exp_date = System.currentTimeMillis() - Const.EXP_DATE;
            String _whereClause = startTime + " < ?";
            String[] _whereArgs = {exp_date + ""};
            int expired = db.delete(TABLE_NAME, _whereClause,_whereArgs);
            db.close();
            Log.d("LogHelper deleteExpired expired : " + expired + " max_size " + max_size);

            // Runs whatever the age-based delete removed, so each trim also drops up to LIMIT_ROW
            // rows by id; 2001 rows with none expired fall to 1951.
            deleteFirstRow();
        }
    }
}
