/*
 * Single callback for a live that has started, with no arguments.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface IPolyvRTMPOnLivingStartSuccessListener {
    void onSuccess();
}
