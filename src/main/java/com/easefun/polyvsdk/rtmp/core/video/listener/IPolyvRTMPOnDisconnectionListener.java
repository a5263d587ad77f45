/*
 * Single callback for a lost publishing connection, with no arguments.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

public interface IPolyvRTMPOnDisconnectionListener {
    void onDisconnection();
}
