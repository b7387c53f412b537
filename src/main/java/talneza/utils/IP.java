/*
 * Returns the device's IPv4 address as a dotted string. When Wi-Fi is enabled, getIP formats the
 * Wi-Fi connection's address. Otherwise it scans the network interfaces through getIpAddress.
 */
package talneza.utils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

public class IP {

    public static String getIP(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager.isWifiEnabled()) {
            return intToIp(wifiManager.getConnectionInfo().getIpAddress());
        }
        return getIpAddress();
    }

    private static String intToIp(int address) {
        return String.format(
                Locale.US,
                "%d.%d.%d.%d",
                (address & 0xff),
                (address >> 8 & 0xff),
                (address >> 16 & 0xff),
                (address >> 24 & 0xff)
        );
    }
    /**
     * Returns the first IPv4 address, in interface enumeration order, that is neither loopback nor
     * wildcard, and skips IPv6 addresses. Returns "" if no such address is found or the interface
     * listing throws.
     */
    private static String getIpAddress() {
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress()) continue;
                    if (inetAddress instanceof Inet4Address)
                        return inetAddress.getHostAddress();
                }
            }
        } catch (SocketException ex) {
            Log.e("IP Address", ex.toString());
        }
        return "";
    }
}
