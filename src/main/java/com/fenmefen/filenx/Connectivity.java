/*
 * Answers reachability questions from the host's own network interfaces, without opening any
 * connection. isURLAvailable resolves the URL's host. If that address equals the local host
 * address, it reports whether any loopback address exists; otherwise it reports whether any
 * non-loopback address exists. Enumeration, parsing or lookup failures yield false.
 */
package com.fenmefen.filenx;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class Connectivity {

    public static boolean isAnyExternalAvailable() {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> addr = ni.getInetAddresses();
                while (addr.hasMoreElements()) {
                    InetAddress i = addr.nextElement();
                    // Returns on the first non-loopback address found on any interface.
                    if (!i.isLoopbackAddress()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SocketException se) {
            System.err.println(se);
            return false;
        }
    }

    public static boolean isLocalAvailable() {
        try {
            Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
            while (e.hasMoreElements()) {
                NetworkInterface ni = e.nextElement();
                Enumeration<InetAddress> addr = ni.getInetAddresses();
                while (addr.hasMoreElements()) {
                    InetAddress i = addr.nextElement();
                    if (i.isLoopbackAddress()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (SocketException se) {
            System.err.println(se);
            return false;
        }
    }

    /**
     * A malformed address string is printed to stderr and reported as unavailable.
     */
    public static boolean isURLAvailable(String address) {
        try {
            URL u = new URL(address);
            return isURLAvailable(u);
        } catch (MalformedURLException m) {
            System.err.println(m);
            return false;
        }
    }

    public static boolean isURLAvailable(URL url) {
        String host = url.getHost();
        try {
            InetAddress i = InetAddress.getByName(host);
            // Compares resolved addresses, so the machine's own hostname takes the local branch;
            // getLocalHost can also throw UnknownHostException, which is caught below.
            if (i.equals(InetAddress.getLocalHost())) {
                return isLocalAvailable();
            } else {
                return isAnyExternalAvailable();
            }
        } catch (UnknownHostException ue) {
        }
        return false;
    }

}
