/*
 * Static helpers that read the display cutout and status bar metrics and play predefined vibration
 * effects. They take the Activity or Context per call and share no state.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.WindowInsets;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * True when the activity's window reports a display cutout.
     */
    public static boolean hasNotch(Activity activity) {
        // getRootWindowInsets is null before the view is attached to a window, so hasNotch reports
        // false until then.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * The system's status bar height in pixels, or 0 when the system defines none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier looks the dimension up by name among the framework's resources and returns
        // 0 when it is absent. That is why only ids above 0 are used.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * Plays the predefined vibration effect with the given id, such as VibrationEffect.EFFECT_CLICK.
     */
    public static void performHapticFeedback(Context context, int effectId) {
        // Without a vibrator service the call does nothing and raises no error.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // createPredefined needs API level 29 or higher.
            vibrator.vibrate(VibrationEffect.createPredefined(effectId));
        }
    }
}
