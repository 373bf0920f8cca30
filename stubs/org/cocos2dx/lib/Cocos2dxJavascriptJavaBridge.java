// Stand-in for the cocos2d-x JavaScript engine's bridge: there is no JavaScript engine here, so a
// script handed to it is logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
