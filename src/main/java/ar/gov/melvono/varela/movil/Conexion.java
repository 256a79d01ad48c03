/*
 * Decides whether the active network can carry a sync. It returns false when there is no network
 * or it is not connected, true for any non-mobile type, and otherwise rates the mobile subtype.
 */
package ar.gov.melvono.varela.movil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Tells whether the active connection is fast enough to sync.
 */
public class Conexion {

    public static boolean isConnectedFast(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return false;
        // Only mobile connections are rated by subtype, so Wi-Fi and any other type count as fast.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return true;
        // The five listed 2G subtypes return false. Every other subtype, including ones this
        // switch does not know, reaches default and counts as fast.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }
}
