/*
 * Defines three int codes, 0 to 2, for how rendered video fits its container (fit with borders,
 * fill with cropping, or video size), plus a source-only annotation.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PolyvRTMPRenderScreenSize {
    /**
     * 渲染时视频适应容器，视频周围会有黑块。
     */
    public static final int AR_ASPECT_FIT_PARENT = 0;
    /**
     * 渲染时视频填充容器，视频的部分区域可能会被裁剪掉。
     */
    public static final int AR_ASPECT_FILL_PARENT = 1;
    /**
     * 渲染时视频填充视频尺寸大小的容器。
     */
    public static final int AR_ASPECT_WRAP_CONTENT = 2;

    @Retention(RetentionPolicy.SOURCE)
    public @interface RenderScreenSize {
    }
}
