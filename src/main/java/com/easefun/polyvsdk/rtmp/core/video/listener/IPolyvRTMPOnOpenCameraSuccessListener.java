/*
 * Single callback for a camera that opened, with no arguments.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface IPolyvRTMPOnOpenCameraSuccessListener {
    void onSuccess();
}
