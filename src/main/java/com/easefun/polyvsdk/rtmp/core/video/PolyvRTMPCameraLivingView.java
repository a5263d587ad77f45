/*
 * Package-private view that adds no behaviour to CameraLivingView; the inherited public methods
 * satisfy IPolyvRTMPCameraLivingView. The three constructors forward to the standard Android view
 * constructors.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.util.AttributeSet;

import com.easefun.polyvsdk.rtmp.sopcast.ui.CameraLivingView;

/**
 * 在CameraLivingView基础上增加一个中间层
 *
 */
class PolyvRTMPCameraLivingView extends CameraLivingView implements IPolyvRTMPCameraLivingView
{

    public PolyvRTMPCameraLivingView(Context context)
    {
        super(context);
    }

    public PolyvRTMPCameraLivingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public PolyvRTMPCameraLivingView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }
}
