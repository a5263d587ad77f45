/*
 * Single callback for a camera change, with no arguments.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface IPolyvRTMPOnCameraChangeListener {
    void onChange();
}
