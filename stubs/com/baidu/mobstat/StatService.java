/*
 * Sends nothing; the tests compare these exact log lines.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the stats SDK, whose server can't be had here. Plain: each call only logs what it is
 * given.
 */
public class StatService {
    private static final String TAG = "【StatService】";

    public static void init(Context context, String appKey, String channel) {
        Log.i(TAG, "init: appKey=" + appKey + " channel=" + channel);
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        Log.i(TAG, "setAuthorizedState: " + authorized);
    }

    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void setOaid(Context context, String oaid) {
        Log.i(TAG, "setOaid: " + oaid);
    }
}
