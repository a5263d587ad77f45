/*
 * Reports the live session id, or a failure to get one.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface IPolyvRTMPOnCallbackSessionIdListener {
    void onSuccess(String sessionId);

    void onFailure();
}
