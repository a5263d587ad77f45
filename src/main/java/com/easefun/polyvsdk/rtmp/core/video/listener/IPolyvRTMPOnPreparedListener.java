/*
 * Single callback for a view ready to begin the live.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface IPolyvRTMPOnPreparedListener {
    void onPrepared();
}
