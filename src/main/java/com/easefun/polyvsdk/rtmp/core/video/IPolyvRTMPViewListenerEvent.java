/*
 * Has one setter per callback of the publishing view, each taking a single-method listener from
 * the listener package. In PolyvSettingActivity the prepared listener starts the live, and the
 * session id listener reports the session. The error, disconnection and publish-fail listeners all
 * end the live.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnCallbackSessionIdListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnCameraChangeListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnDisconnectionListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnErrorListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnLivingStartSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnOpenCameraSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnPreparedListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnPublishFailListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnTakePictureListener;

/**
 * 监听事件的设置
 */
interface IPolyvRTMPViewListenerEvent {

    /**
     * PolyvSettingActivity sets its listeners in onCreate, before any press can call
     * setConfiguration, so no callback it relies on can be missed.
     */
    void setOnPreparedListener(IPolyvRTMPOnPreparedListener l);

    void setOnErrorListener(IPolyvRTMPOnErrorListener l);

    void setOnOpenCameraSuccessListener(IPolyvRTMPOnOpenCameraSuccessListener l);

    void setOnCameraChangeListener(IPolyvRTMPOnCameraChangeListener l);

    void setOnLivingStartSuccessListener(IPolyvRTMPOnLivingStartSuccessListener l);

    void setOnDisconnectionListener(IPolyvRTMPOnDisconnectionListener l);

    void setOnPublishFailListener(IPolyvRTMPOnPublishFailListener l);

    void setOnTakePictureListener(IPolyvRTMPOnTakePictureListener l);

    void setOnCallbackSessionIdListener(IPolyvRTMPOnCallbackSessionIdListener l);
}
