/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.camera.focus;

import android.content.Context;
import android.view.View;

public class FocusPieView extends View {
    public FocusPieView(Context context) {
        super(context);
    }
}
