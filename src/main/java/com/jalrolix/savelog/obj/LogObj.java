/*
 * Carries one request's log as plain strings and two byte counts. Callers set it field by field
 * through its setters and read it back through its getters. It holds no logic and checks nothing,
 * so a field left unset stays null, or 0 for the counts.
 */
package com.jalrolix.savelog.obj;

import java.io.Serializable;

/**
 * One request's log as SaveLog fills it. It travels to DatabaseService inside an Intent, so it is
 * Serializable.
 */
public class LogObj implements Serializable {

    private String appName;
    private String userName;
    private String urlRequest;
    /**
     * Latitude and longitude stay as the text the caller passed, such as "10.5" and "106.7", and
     * are never parsed.
     */
    private String latitude;
    private String longitude;
    /**
     * Signal in dBm as text: 20 ASU is stored as "-73".
     */
    private String signal;
    /**
     * Start and end times are epoch milliseconds as text, so a Date of 1000 ms is stored as
     * "1000".
     */
    private String startTime;
    private String endTime;
    /**
     * An HTTP status as text, such as "200", or the marker "EXCEPTION" when the request failed.
     */
    private String responseCode;
    private String requestID;
    /**
     * The exception's toString, such as "java.net.SocketTimeoutException: read timed out"; blank
     * for answered requests.
     */
    private String errorDescription;
    /**
     * Mobile bytes counted between the SaveLog's creation and the save. Receiving 1000 and then
     * 4500 gives a download of 3500.
     */
    private long download;
    private long upload;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUrlRequest() {
        return urlRequest;
    }

    public void setUrlRequest(String urlRequest) {
        this.urlRequest = urlRequest;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public long getDownload() {
        return download;
    }

    public void setDownload(long download) {
        this.download = download;
    }

    public long getUpload() {
        return upload;
    }

    public void setUpload(long upload) {
        this.upload = upload;
    }
}
