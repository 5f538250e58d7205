/*
 * Keeps library settings in one static string map shared by the whole process; the map is emptied
 * by reset and lost when the process ends. Scale and reader addresses are keyed by activity class,
 * so two instances of one activity class share an address while different classes keep separate
 * ones.
 */
package com.dorrarel.btlibrary.common;

import android.app.Activity;

import com.dorrarel.btlibrary.receiver.IOMBaseActivity;

import java.util.HashMap;
import java.util.Map;

public class Configuration {
    private static Map<String, String> parameter = new HashMap<>();

    public static final String SCALE_CONNECTION = "scale_connection";
    public static final String READER_CONNECTION = "reader_connection";
    public static final String SCALE_CONNECTION_FAILED = "scaleConnectionFailed";
    public static final String READER_CONNECTION_FAILED = "readerConnectionFailed";

    public static String get(String key) {
        return parameter.get(key);
    }

    /**
     * Returns the value that was stored under the key before, or null if there was none.
     */
    public static String put(String key, String value) {
        return parameter.put(key, value);
    }

    public static void remove(String key){
        parameter.remove(key);
    }

    public static String getScaleAddress(Activity scaleActivity) {
        return parameter.get("scale_address." + scaleActivity.getClass().getName());
    }

    /**
     * The key is the prefix plus the fully qualified class name: an activity of class
     * com.example.ScaleActivity saves under "scale_address.com.example.ScaleActivity".
     */
    public static void saveScaleAddress(Activity scaleActivity, String address) {
        put("scale_address." + scaleActivity.getClass().getName(), address);
    }

    public static String getReaderAddress(IOMBaseActivity readerActivity) {
        return parameter.get("reader_address." + readerActivity.getClass().getName());
    }

    public static void saveReaderAddress(IOMBaseActivity readerActivity, String address) {
        put("reader_address." + readerActivity.getClass().getName(), address);
    }

    public static void reset(){
        parameter.clear();
    }
}
