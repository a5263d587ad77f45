/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.utils;

import android.os.Handler;
import android.os.Looper;

/** Runs what it is given on the main thread. */
public class WeakHandler {
    /**
     * Posted runnables are held strongly on the main looper here, unlike a weak handler, which
     * keeps only weak references to them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean post(Runnable r) {
        return handler.post(r);
    }
}
