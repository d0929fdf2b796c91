/*
 * A static, instance-free check that scans the device's network interfaces and addresses directly
 * and answers on the first one that qualifies.
 */
package com.eldavo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells, with no Context, whether the device has a network: some interface other than loopback is
 * up and holds an address that can reach other hosts (neither loopback nor link-local). Loopback
 * is always up, and link-local addresses come with any raised interface, so neither counts.
 */
public final class NetworkChecker {
  public static boolean isAvailable() {
    try {
      Enumeration<NetworkInterface> interfaces =
        NetworkInterface.getNetworkInterfaces();
      // Guarded because the interface enumeration can be null when none are found.
      if (interfaces != null) {
        for (NetworkInterface ni : Collections.list(interfaces)) {
          // Interfaces that are down are skipped before their addresses are even listed.
          if (ni.isUp() && !ni.isLoopback()) {
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
              if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()) {
                // The first qualifying address ends the scan; later interfaces are not examined.
                return true;
              }
            }
          }
        }
      }
    } catch (SocketException e) {
      // The interfaces cannot be listed: no network can be assumed
    }
    // Reached when no interface qualified, and also when the interfaces could not be listed.
    return false;
  }
}
