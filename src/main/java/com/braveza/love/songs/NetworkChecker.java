/*
 * Answers a single yes-or-no question about connectivity by scanning the network interfaces that
 * Java reports.
 */
package com.braveza.love.songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network up.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    /**
     * True when an interface other than loopback is up now.
     */
    public static boolean isAvailable() {
        try {
            // This only shows that a non-loopback link is up; it says nothing about whether any
            // host can be reached.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is treated as no network.
            e.printStackTrace();
        }
        return false;
    }
}
