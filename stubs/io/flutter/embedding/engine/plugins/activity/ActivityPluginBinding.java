// Stand-in for the Flutter engine's embedding (not served): only the members that the plug-in calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();
}
