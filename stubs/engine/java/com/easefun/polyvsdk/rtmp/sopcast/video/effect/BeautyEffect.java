/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.video.effect;

import android.content.Context;

public class BeautyEffect extends Effect {
    public BeautyEffect(Context context) {
    }
}
