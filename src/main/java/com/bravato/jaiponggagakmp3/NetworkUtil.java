/*
 * Reports whether any network interface other than loopback is up by walking the JVM's interface
 * list. A SocketException while listing is printed and counts as no network. The class holds no
 * state and can't be instantiated.
 */
package com.bravato.jaiponggagakmp3;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /** True when a network interface other than loopback is up. */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when the machine has no interfaces, so the loop
            // guards against it.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
