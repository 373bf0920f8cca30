// Stand-in for the chat SDK (see README): its local work in memory; no chat server.
package com.hyphenate.util;

import android.util.Log;

public class EMLog {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
