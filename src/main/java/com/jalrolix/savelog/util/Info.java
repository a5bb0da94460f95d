/*
 * Collects device, SIM, network and location readings for log records. Each getter queries the
 * TelephonyManager fetched once in the constructor, or another system service. Most getters
 * swallow exceptions and return "", so a missing permission, absent SIM or odd network gives an
 * empty field rather than a crash. Location is not read here: the static loc is shared by all
 * instances and must be set from outside before getLatitude and getLongitude return anything but
 * 0.0.
 */
package com.jalrolix.savelog.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Info {
    private TelephonyManager telephony;
    private Context context;
    /**
     * Public and static, so whatever code assigns it last decides the coordinates every Info
     * instance reports; null means 0.0.
     */
    public static Location loc = null;

    public Info(Context context) {
        this.context = context;
        telephony = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
    }

    // lay Mobile Country Code
    public String getMcc() {
        String ret = "";
        try {
            String networkOperator = telephony.getNetworkOperator();
            // The operator string is the MCC followed by the MNC, so "12345" gives "123" here. A
            // string shorter than three characters, or a null, throws and leaves "".
            ret = networkOperator.substring(0, 3);
        } catch (Exception e) {
        }
        return ret;
    }

    // lay Mobile Network Code
    public String getMnc() {
        String ret = "";
        try {
            String networkOperator = telephony.getNetworkOperator();
            // Same split as getMcc: "12345" gives "45", the digits after the first three.
            ret = networkOperator.substring(3);
        } catch (Exception e) {
        }
        return ret;
    }

    // lay IMEI
    public String getIMEI() {
        // Unlike getDeviceId, a SecurityException is not caught here and reaches the caller; only
        // a null result becomes "".
        String imei = telephony.getDeviceId();
        if (imei == null)
            imei = "";
        return imei;
    }

    // lay model dien thoai
    public String getModel() {
        return android.os.Build.MODEL + " Android "
                + android.os.Build.VERSION.RELEASE;
    }

    public long getTimeZone() {
        Calendar mCalendar = new GregorianCalendar();
        TimeZone mTimeZone = mCalendar.getTimeZone();
        int mGMTOffset = mTimeZone.getRawOffset();
        // getRawOffset ignores daylight saving, and the conversion truncates toward zero. So
        // UTC+5:30 (19,800,000 ms) gives 5 and UTC-3:30 gives -3.
        return TimeUnit.HOURS.convert(mGMTOffset, TimeUnit.MILLISECONDS);

    }

    public String getVersion() {
        // This default is kept when the package lookup fails; versionName itself may still be null
        // if the manifest sets none.
        String versionName = "0.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            if (pInfo != null) {
                versionName = pInfo.versionName;
            }
        } catch (Exception e) {
            Log.e(" getAppVersion() FAIL " + e.toString());
        }

        return versionName;
    }

    public String getDeviceId() {
        String deviceId = null;
        try {
            deviceId = telephony.getDeviceId();
        } catch (SecurityException e) {
        }
        if (deviceId == null)
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }

    public String getSimOperator() {
        String ret = "";
        try {
            ret = telephony.getSimOperator();
        } catch (Exception e) {
        }
        return ret;
    }

    public String getSimOperatorName() {
        String ret = "";
        try {
            ret = telephony.getSimOperatorName();
        } catch (Exception e) {
        }
        return ret;
    }

    public String getSimCountry() {
        String s = "";
        try {
            s = telephony.getSimCountryIso();
        } catch (Exception e) {
        }
        return s;
    }

    public String getLine1Number() {
        // Returned as is, without the "" substitution the other getters apply, and a
        // SecurityException is not caught.
        return telephony.getLine1Number();
    }

    // thoi gian hien tai
    public String getCurrentTime() {
        // Milliseconds since the epoch, as a decimal string.
        return System.currentTimeMillis() + "";
    }

    // get loai mang
    public String getInternetType() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            int netType = networkInfo.getType();
            // Non-mobile connections are reported by the platform's type name, such as "WIFI".
            if (netType != ConnectivityManager.TYPE_MOBILE)
                return networkInfo.getTypeName();
            int subType = networkInfo.getSubtype();

            // The API-level checks limit which newer subtypes get a label. On an older device
            // those values fall through to the switch and report "Unknown".
            if (android.os.Build.VERSION.SDK_INT >= 11
                    && subType == TelephonyManager.NETWORK_TYPE_EHRPD) {
                return "EHRPD";
            } else if (android.os.Build.VERSION.SDK_INT >= 9
                    && subType == TelephonyManager.NETWORK_TYPE_EVDO_B) {
                return "EVDO_B";
            } else if (android.os.Build.VERSION.SDK_INT >= 13
                    && subType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                // API Level 13
                return "HSPAP";
            } else if (android.os.Build.VERSION.SDK_INT >= 8
                    && subType == TelephonyManager.NETWORK_TYPE_IDEN) {
                return "IDEN";
            } else if (android.os.Build.VERSION.SDK_INT >= 11
                    && subType == TelephonyManager.NETWORK_TYPE_LTE) {
                return "LTE";
            }

            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return "1xRTT";
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return "CDMA";
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "EDGE";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return "EVDO_0";
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return "EVDO_A";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "GPRS";
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return "HSDPA";
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return "HSPA";
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return "HSUPA";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "UMTS";
                default:
                    return "Unknown";
            }
        }
        // Reached when there is no active network at all.
        return "NO_DATA";
    }

    // Get IP
    public String getIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Returns the first non-loopback IPv4 address in interface enumeration order.
                    // An IPv6-only device and a SocketException both yield "".
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
        }
        return "";
    }

    // "" on a CDMA network, with no cell location or without the permission to read it
    public String getLacId() {
        String ret = "";
        try {
            GsmCellLocation location = (GsmCellLocation) telephony
                    .getCellLocation();
            ret = location.getLac() + "";
        } catch (Exception e) {
        }
        return ret;
    }

    public String getCellId() {
        String ret = "";
        try {
            GsmCellLocation gsmCell = (GsmCellLocation) telephony.getCellLocation();
            int cid = gsmCell.getCid();
            // Java's % keeps the sign, so a cid of 131077 gives 5 while the unknown value -1 stays
            // -1. A non-GSM location fails the cast and leaves "".
            int cid_short = cid % 65536;
            ret = cid_short + "";
        } catch (Exception e) {
        }
        return ret;
    }

    public Double getLatitude() {
        // Gives 0.0 rather than null when no fix is set, so callers cannot tell a real 0.0 from no
        // location.
        Double s = 0.0;
        if (loc != null)
            s = loc.getLatitude();
        return s;
    }

    public Double getLongitude() {
        Double s = 0.0;
        if (loc != null)
            s = loc.getLongitude();
        return s;
    }
}
