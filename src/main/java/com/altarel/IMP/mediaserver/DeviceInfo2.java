/*
 * Gathers identity and network details of the running device for the media server: a display name
 * from build fields, a persistent device id cached in app configuration, the device's local IPv4
 * address, and a user agent string. The device id is what request authentication compares against
 * the ServerID header and mixes into token signatures, and once stored it is reused on every later
 * call.
 */
package com.altarel.IMP.mediaserver;

import android.os.Build;
import android.text.TextUtils;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.util.AppEnvironment;
import com.altarel.util.TagLogger;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfo2 {

    /**
     * Drops the manufacturer prefix when the model already begins with it (case-sensitive):
     * manufacturer "Maker" with model "Maker Z1" gives "Maker Z1", while model "Z1" gives
     * "Maker_Z1".
     */
    public static String getDeviceName() {
        String deviceName;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            deviceName = model;
        } else {
            deviceName = manufacturer + "_" + model;
        }
        return deviceName;
    }

    /**
     * Returns the stored id when one exists; otherwise tries the build serial, then the
     * ro.serialno system property read reflectively through android.os.SystemProperties, then a
     * random upper-case UUID, and saves whatever it got so later calls return the same value.
     */
    public static String getDeviceId() {
        String id = AppConfig.getString("Device_Id", null);
        if (TextUtils.isEmpty(id)) {
            // generate a device ID
            id = Build.SERIAL;
            if (TextUtils.isEmpty(id)) {
                // try getting the serial number by another method
                try {
                    // Any failure in this reflective lookup leaves id as it was and falls through
                    // to the UUID step.
                    Class<?> spProperties = Class.forName("android.os.SystemProperties");
                    Method getStringMethod = spProperties.getMethod("get", new Class[]{String.class});
                    Object serialJellyBean = getStringMethod.invoke(spProperties, new Object[]{"ro.serialno"});
                    id = (String) serialJellyBean;

                } catch (Exception e) {
                    // do nothing
                }

                // fall back to a randomly generated unique identifier
                if (TextUtils.isEmpty(id)) {
                    // Locale.US keeps the upper-casing independent of the device locale.
                    id = UUID.randomUUID().toString().toUpperCase(Locale.US);
                }
            }

            // if we successfully created a serial, store it in the config
            if (!TextUtils.isEmpty(id)) {
                AppConfig.putString("Device_Id", id);
            } else {
                // we couldn't generate an ID
                TagLogger.error("RP-DevicesManagement", "could not generate a Device ID");
            }
        }
        TagLogger.debug("RP-DevicesManagement", "getInstanceId -- Device ID : " + id);
        return id;
    }

    /**
     * Gives the dotted text form of the address chosen by findLocalInetAddress, or null when none
     * is found or the lookup throws.
     */
    public static String getLocalIpAddress() {
        String ip;
        try {
            ip = null;
            InetAddress inetAddress = DeviceInfo2.findLocalInetAddress();
            if (inetAddress != null) {
                ip = inetAddress.getHostAddress();
            }
        } catch (Exception e) {
            ip = null;
            TagLogger.error("RP-Http", "Can't resolve my wifi IP address!", e);
        }
        return ip;
    }

    /**
     * Scans every interface's addresses, skipping loopback and non-IPv4 ones; the first site-local
     * address (10/8, 172.16/12, 192.168/16) is returned at once, otherwise the last other IPv4
     * address seen, and null when there is none or enumeration fails.
     */
    public static InetAddress findLocalInetAddress() {
        InetAddress ip = null;
        Enumeration<NetworkInterface> enumeration;

        try {
            enumeration = NetworkInterface.getNetworkInterfaces();
        } catch (Exception e) {
            TagLogger.error("RP-Http", "Can't resolve my IP address!", e);
            return null;
        }

        try {
            while (enumeration.hasMoreElements()) {
                NetworkInterface ni = enumeration.nextElement();
                Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        if (inetAddress.isSiteLocalAddress()) {
                            return inetAddress;
                        }
                        // keep the last other IPv4 address in case no site-local one is found
                        ip = inetAddress;
                    }
                }
            }
        } catch (Exception e) {
            TagLogger.error("RP-Http", "Can't resolve my IP address!", e);
        }
        return ip;
    }

    public static String getDeviceDisplayName() {
        return getDeviceName();
    }

    /**
     * Joins a product token with the app version name, then "Android/<release> <model>/<display>
     * (<manufacturer>)" from the build fields.
     */
    public static String getUserAgent() {
        return "RealPlayer/" + AppEnvironment.getVersionName() + " Android/" + Build.VERSION.RELEASE + " " + Build.MODEL + "/" + Build.DISPLAY + " (" + Build.MANUFACTURER + ")";
    }
}
