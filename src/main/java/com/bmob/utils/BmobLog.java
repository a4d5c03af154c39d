/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package com.bmob.utils;

import android.util.Log;

public class BmobLog {
    private static final String TAG = "FileTransfer";

    public static void i(String message) {
        Log.i(TAG, message);
    }
}
