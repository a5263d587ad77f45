/*
 * Holds the two int codes, landscape 0 and portrait 1, for the real orientation of streamed video,
 * plus a source-only marker annotation.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 类描述：传递视频数据流时，视频数据的实际方向 (只支持横屏、竖屏两种方向)。
 */

public class PolyvRTMPOrientation {
    /** 横屏 */
    public static final int SCREEN_ORIENTATION_LANDSCAPE = 0;
    /** 竖屏 */
    public static final int SCREEN_ORIENTATION_PORTRAIT = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Orientation {
    }
}
