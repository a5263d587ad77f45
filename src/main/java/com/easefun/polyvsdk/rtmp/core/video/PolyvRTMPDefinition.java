/*
 * Integer constants for the three streaming quality levels. A source-retained @IntDef lets lint
 * flag other values passed where @Definition is declared.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PolyvRTMPDefinition
{
    /**
     * 流畅640*360
     */
    public static final int LIU_CHANGE = 1;
    /**
     * 高清960*540
     */
    public static final int GAO_QING = 2;
    /**
     * 超清1280*720
     */
    public static final int CHAO_QING = 3;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LIU_CHANGE, GAO_QING, CHAO_QING})
    public @interface Definition
    {
    }
}
