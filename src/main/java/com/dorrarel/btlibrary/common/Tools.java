/*
 * Extends the serial-port Tools class with a conversion from a byte array to a long.
 */
package com.dorrarel.btlibrary.common;

public class Tools extends cn.pda.serialport.Tools {

    /**
     * Reads the bytes as one unsigned big-endian number: {0x01, (byte) 0xFF} gives 1 × 256 + 255 =
     * 511, and an empty array gives 0.
     */
    public static long BytesToLong(byte[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; ++i) {
            double base = Math.pow(0x100L, data.length - i - 1);
            long v = data[i];
            if (v < 0L) v += 0x100;
            sum += (long) base * v;
        }

        return sum;
    }
}
