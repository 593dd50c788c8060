/*
 * Holds the shared Gson instance used to map backend JSON into models, and a lookup of the wlan0
 * hardware address that OtaLog puts into its log prefix.
 */
package com.Renrivo.labs.callebex.CalleBex;

import com.google.gson.Gson;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/*
utility class that provides some functions that didnt fit into any other class
 */
class Util {

    private final static String TAG = Util.class.getSimpleName();

    
    /**
     * Reused for every backend response instead of building a Gson per request.
     */
    static final Gson gson = new Gson();

    //get wlan0 MAC address without separators, cached after the first lookup
    
    private static String wifiMac = null;
    /**
     * Scans the interfaces for one named wlan0, ignoring case, and writes its bytes as lowercase
     * hex pairs, e.g. 0x0A, 0xFF gives "0a:ff:", then "0a:ff", then "0aff". Only a found address
     * is cached; the empty result for an interface without an address and the fallback string for
     * no wlan0 or a failed lookup are computed again on each call.
     */
    public static String getMacAddr() {

        if (wifiMac != null) return wifiMac;

        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // b & 0xFF turns the signed byte into 0..255, so a negative byte prints as two
                    // hex digits, e.g. -1 becomes ff.
                    res1.append(String.format("%02x:", b & 0xFF));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }

                String mac = res1.toString();

                if (mac != null){

                    mac = mac.replace(":", "");

                }

                wifiMac = mac;
                return mac;
            }
        } catch (Exception ex) {
            OtaLog.e(TAG, "getMacAddr failed", "", ex);
        }

        return "02:00:00:00:00:00";
    }
}
