/*
 * Turns each GSM signal report into dBm and publishes it through one static field, so all
 * listeners and all SaveLog objects share a single reading instead of keeping their own.
 */
package com.jalrolix.savelog.listener;

import android.telephony.PhoneStateListener;

import com.jalrolix.savelog.util.Log;

/**
 * Registered by SaveLog with LISTEN_SIGNAL_STRENGTH. It keeps the latest signal in dBm for every
 * SaveLog to read.
 */
public class PhoneState extends PhoneStateListener {

    /**
     * Static and shared, so the report that arrives last wins.
     */
    public static int dBm;
    private int id;

    public PhoneState(int id) {
        this.id = id;
    }

    /**
     * Android hands the GSM signal in ASU (0 to 31); dBm = 2 * ASU - 113, so 20 ASU is -73 dBm.
     */
    @Override
    public void onSignalStrengthChanged(int asu) {
        dBm = 2 * asu - 113;
        Log.d("PhoneState " + id + " onSignalStrengthChanged asu: " + asu + " dBm: " + dBm);
    }
}
