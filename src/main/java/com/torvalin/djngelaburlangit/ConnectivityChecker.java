package com.torvalin.djngelaburlangit;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device is connected to a network.
 */
class ConnectivityChecker {

    /** @return Whether a network interface other than the loopback is up */
    static boolean isConnected() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e) {
            // no interface can be read
        }
        return false;
    }
}
