/*
 * Stand-in for the hex helpers of the handheld maker's serial-port SDK (cn.pda.serialport),
 * which no registry serves. Only the members this project calls are here.
 */
package cn.pda.serialport;

public class Tools {

    /**
     * "5a50A5" gives {0x5A, 0x50, (byte) 0xA5}; either case is read.
     */
    public static byte[] HexString2Bytes(String src) {
        byte[] result = new byte[src.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(src.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * The first len bytes as upper-case hex, two digits each.
     */
    public static String Bytes2HexString(byte[] b, int len) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < len; i++) {
            result.append(String.format("%02X", b[i] & 0xFF));
        }
        return result.toString();
    }
}
