package com.dorravio.mobile.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * The device ids of the phone's SIM slots, read once. A slot whose id can't be read (no SIM
 * slot, or no permission to read it) gives null.
 */
public class TelephonyInfo {
    private static TelephonyInfo telephonyInfo;
    private String imeiSIM1;
    private String imeiSIM2;

    private TelephonyInfo() {
    }

    public static synchronized TelephonyInfo getInstance(Context context) {
        if (telephonyInfo == null) {
            TelephonyInfo info = new TelephonyInfo();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            info.imeiSIM1 = slotId(tm, 0);
            info.imeiSIM2 = slotId(tm, 1);
            telephonyInfo = info;
        }
        return telephonyInfo;
    }

    private static String slotId(TelephonyManager tm, int slot) {
        if (tm == null) return null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return slot < tm.getPhoneCount() ? tm.getDeviceId(slot) : null;
            }
            return slot == 0 ? tm.getDeviceId() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getImeiSIM1() {
        return imeiSIM1;
    }

    public String getImeiSIM2() {
        return imeiSIM2;
    }

    public boolean isDualSIM() {
        return imeiSIM1 != null && imeiSIM2 != null;
    }
}
