package com.cyrevik.ali_jaber;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network state, read from the device's own network interfaces.
 */
public final class ConnectionUtils {
    private ConnectionUtils() {
    }

    /** True when an interface other than loopback is up. */
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when the device has no interfaces, hence the
            // check.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                // Any one such interface is enough. This does not tell whether the internet can be
                // reached.
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Reached when no interface is up or the list could not be read; both count as offline.
        return false;
    }

    public static boolean isDownloadAllowed() {
        return isConnected();
    }
}
