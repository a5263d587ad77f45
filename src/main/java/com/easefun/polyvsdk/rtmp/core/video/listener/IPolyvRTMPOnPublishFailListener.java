/*
 * Single callback for a failed publish, with no arguments.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface IPolyvRTMPOnPublishFailListener {
    void onPublishFail();
}
