// Stand-in for the XBMC/Kodi remote client library org.xbmc.* (not served by any registry): a small
// replacement with only the members the app calls, talking Kodi JSON-RPC over HTTP
// (http://<host:port>/jsonrpc) to the host set through ClientFactory.resetClient.
package org.xbmc.android.util;

public final class WakeOnLan {
    private WakeOnLan() {
    }

    /** Parses a MAC address written as six hex pairs separated by ':' or '-'. */
    public static byte[] getMacBytes(String macStr) throws IllegalArgumentException {
        if (macStr == null) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        String[] hex = macStr.trim().split("(\\:|\\-)");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address.");
        }
        byte[] bytes = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                if (hex[i].length() == 0 || hex[i].length() > 2) {
                    throw new IllegalArgumentException("Invalid hex digit in MAC address.");
                }
                bytes[i] = (byte) Integer.parseInt(hex[i], 16);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid hex digit in MAC address.");
        }
        return bytes;
    }
}
