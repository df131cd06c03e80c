package com.altarel.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity is the helper class providing the "wireless properties" of the device.
 */
public class Connectivity {

    /**
     * Returns the default information about the status of a network interface.
     *
     * @param context is the application's context.
     * @return the available { @link NetworkInfo } to use or null if there is no network.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // Returns null when the device has no default network. The caller needs the
        // ACCESS_NETWORK_STATE permission.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo();    //  the call need an ACCESS_NETWORK_STATE permission
    }

    /**
     * Provide the true indicator if the user's device is connected with the mobile/cellular network.
     *
     * @param context is the Application's context.
     * @return true if the device is connected to the cellular network.
     */
    public static boolean isMobileConnected(Context context) {
        boolean isMobile = false;
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        // A network that is present but not connected counts as not mobile, the same as no network
        // at all.
        if(networkInfo != null && networkInfo.isConnected()) {
            // Only the plain TYPE_MOBILE type counts here. Every other type, such as Wi-Fi,
            // returns false.
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                isMobile = true;
            }
        }

        return isMobile;
    }

    /**
     * Returns the mobile network type family of the current connection.
     *
     * @param context is the Application's context.
     * @return the family of the current network if the device is connected, or null otherwise.
     */
    public static NetworkTypeFamily getNetworkTypeFamily(Context context) {
        // The null result means "not connected". A connected network of a type that is not mapped
        // gives Type_Unknown instead, so callers can tell the two apart.
        NetworkTypeFamily networkTypeFamily = null;
        NetworkInfo networkInfo = getActiveNetworkInfo(context);
        if(networkInfo != null && networkInfo.isConnected()){
            networkTypeFamily = getNetworkTypeFamily(networkInfo.getType(), networkInfo.getSubtype());
        }

        return networkTypeFamily;
    }

    /**
     * Returns the mobile network type family of the network with a given id.
     *
     * @param networkType the type of the network that we want to know the type family of.
     * @param networkSubtype the subtype of the network that we want to know the type family of.
     * @return the type family of the network.
     */
    @SuppressWarnings("DefaultCaseOnNonErrorEnum")
    public static NetworkTypeFamily getNetworkTypeFamily(int networkType, int networkSubtype) {
        NetworkTypeFamily networkTypeFamily;

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            networkTypeFamily = NetworkTypeFamily.Type_WiFi;
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {
            // The subtype only matters for TYPE_MOBILE. Any subtype not listed below, including
            // ones added to TelephonyManager later, falls through to Type_Unknown.
            switch (networkSubtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    networkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    networkTypeFamily = NetworkTypeFamily.Type_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    networkTypeFamily = NetworkTypeFamily.Type_3G;
                    break;
                default:
                    networkTypeFamily = NetworkTypeFamily.Type_Unknown;
            }
        } else {
            // Types other than Wi-Fi and mobile, for example Ethernet or Bluetooth, all become
            // Type_Unknown.
            networkTypeFamily = NetworkTypeFamily.Type_Unknown;
        }

        return networkTypeFamily;
    }

    public enum NetworkTypeFamily {
        /**
         * The first argument is the download figure and the second the upload figure. Both are
         * multiples of 1024, for example 200 * 1024 = 204800.
         */
        Type_3G(200 * 1024, 100 * 1024),
        Type_4G(400 * 1024, 300 * 1024),
        Type_WiFi(800 * 1024, 400 * 1024),
        /**
         * Uses the same figures as Type_3G, so an unknown network is treated like the slowest
         * family.
         */
        Type_Unknown(200 * 1024, 100 * 1024); //DEFAULT

        private final long downloadSpeed;
        private final long uploadSpeed;

        NetworkTypeFamily(long downloadSpeed, long uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
            this.downloadSpeed = downloadSpeed;
        }
    }
}
