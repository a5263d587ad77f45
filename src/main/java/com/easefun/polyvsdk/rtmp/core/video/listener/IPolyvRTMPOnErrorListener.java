/*
 * Single callback carrying a PolyvRTMPErrorReason when the view fails.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

import com.easefun.polyvsdk.rtmp.core.video.PolyvRTMPErrorReason;

public interface IPolyvRTMPOnErrorListener {
    void onError(PolyvRTMPErrorReason errorReason);
}
