/*
 * Undoes full screen on an activity's window: it clears the fullscreen flag, then resets the
 * system UI visibility to visible.
 */
package com.easefun.polyvrtmp.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class PolyvScreenUtils {

    /**
     * 重新显示状态栏（取消全屏）
     */
    public static void setDecorVisible(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }
}
