/*
 * Guards the location query behind ACCESS_FINE_LOCATION. If the permission is held, the query runs
 * at once. Otherwise a request goes out under REQUEST_QUERY_LOCATION, and the activity passes the
 * answer to onRequestPermissionsResult, which runs the query or reports never-ask-again or denial.
 */
package org.cocos2dx.javascript;

import android.Manifest;
import android.content.pm.PackageManager;

/**
 * Runs the location query behind the location permission, and routes the permission result.
 */
final class PermissionHelper {
    static final int REQUEST_QUERY_LOCATION = 0;
    private static final String PERMISSION_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;

    private PermissionHelper() {
    }

    static void queryLocationWithPermissionCheck(CocosClientActivity activity) {
        if (activity.checkSelfPermission(PERMISSION_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            activity.queryLocation();
        } else {
            activity.requestPermissions(new String[]{PERMISSION_LOCATION}, REQUEST_QUERY_LOCATION);
        }
    }

    static void onRequestPermissionsResult(CocosClientActivity activity, int requestCode, int[] grantResults) {
        // Results for any other request code belong to other callers and are ignored.
        if (requestCode != REQUEST_QUERY_LOCATION) {
            return;
        }
        // An empty results array, as a cancelled request gives, counts as not granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.queryLocation();
        } else if (!activity.shouldShowRequestPermissionRationale(PERMISSION_LOCATION)) {
            activity.onLocationNeverAskAgain();
        } else {
            activity.onLocationDenied();
        }
    }
}
