// Stand-in for the ImmersionBar library (served only as an AAR): the five calls that the game
// makes, applied to the activity's window.
package com.gyf.immersionbar;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Only sets the bar colours and light-icon flags. Unlike the library, it adds no layout flags, so
 * content is not drawn under the transparent status bar.
 */
public class ImmersionBar {
    private final Activity mActivity;
    private boolean mTransparentStatusBar;
    private boolean mStatusBarDarkFont;
    private Integer mNavigationBarColor;
    private boolean mNavigationBarDarkIcon;

    private ImmersionBar(Activity activity) {
        mActivity = activity;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity);
    }

    public ImmersionBar transparentStatusBar() {
        mTransparentStatusBar = true;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean isDarkFont) {
        mStatusBarDarkFont = isDarkFont;
        return this;
    }

    public ImmersionBar navigationBarColor(String navigationBarColor) {
        mNavigationBarColor = Color.parseColor(navigationBarColor);
        return this;
    }

    public ImmersionBar navigationBarDarkIcon(boolean isDarkIcon) {
        mNavigationBarDarkIcon = isDarkIcon;
        return this;
    }

    public void init() {
        Window window = mActivity.getWindow();
        if (mTransparentStatusBar) {
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        if (mNavigationBarColor != null) {
            window.setNavigationBarColor(mNavigationBarColor);
        }
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (mStatusBarDarkFont) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (mNavigationBarDarkIcon) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }
}
