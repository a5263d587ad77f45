/*
 * Declares what the SDK needs from its camera live-streaming view. That covers wiring in the
 * packer, effect, sender and the camera, video and audio configurations; camera controls such as
 * switching cameras, focus, torch, photos and mute; and the init, start, stop, pause, resume and
 * release lifecycle. Listeners report camera opening, stream start, captured pictures and audio
 * data back to the caller. Being package-private, it is usable only inside this package.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.view.MotionEvent;

import com.easefun.polyvsdk.rtmp.sopcast.audio.OnAudioDenoiseListener;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraData;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraListener;
import com.easefun.polyvsdk.rtmp.sopcast.camera.focus.FocusPieView;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.AudioConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.CameraConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.VideoConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.entity.Watermark;
import com.easefun.polyvsdk.rtmp.sopcast.stream.packer.Packer;
import com.easefun.polyvsdk.rtmp.sopcast.stream.sender.Sender;
import com.easefun.polyvsdk.rtmp.sopcast.ui.CameraLivingView;
import com.easefun.polyvsdk.rtmp.sopcast.video.ITakePictureListener;
import com.easefun.polyvsdk.rtmp.sopcast.video.effect.Effect;

/**
 * PolyvRTMPCameraLivingView implements this only by inheriting from CameraLivingView, so each
 * signature here must match a public method there. Changing a signature here requires the same
 * change in that class.
 */
interface IPolyvRTMPCameraLivingView
{
    /**
     * 初始化
     */
    void init();

    /**
     * 设置打开摄像头回调接口
     */
    void setCameraOpenListener(CameraListener listener);

    /**
     * 事件转递
     */
    boolean callOnTouchEvent(MotionEvent event);

    /**
     * 设置编码器
     */
    void setPacker(Packer packer);

    /**
     * 设置过滤器
     */
    void setEffect(Effect effect);

    /**
     * 设置发送器
     */
    void setSender(Sender sender);

    /**
     * 设置 摄像机配置
     */
    void setCameraConfiguration(CameraConfiguration cameraConfiguration);

    /**
     * 设置 视频配置
     */
    void setVideoConfiguration(VideoConfiguration videoConfiguration);

    /**
     * 设置 音频配置
     */
    void setAudioConfiguration(AudioConfiguration audioConfiguration);

    /**
     * 设置camera聚焦的焦点旋转圈
     */
    void setFocusPieRing(FocusPieView pieRing);

    /**
     * 设置camera 视图 的比例
     */
    void setAspectRatio(int aspectRatio);

    /**
     * 设置水印
     */
    void setWatermark(Watermark watermark);

    /**
     * 设置录音数据监听
     */
    void setOnAudioDenoiseListener(OnAudioDenoiseListener onAudioDenoiseListener);

    /**
     * 是否静音
     */
    boolean isMute();

    /**
     * 设置静音
     */
    void mute(boolean isMute);

    /**
     * 设置视频码率
     */
    boolean setVideoBps(int bps);

    /**
     * 切换前后摄像头
     */
    void switchCamera();

    /**
     * 拍照
     */
    void takePicture();

    /**
     * 设置拍照监听
     */
    void setTakePictureListener(ITakePictureListener listener);

    /**
     * 切换聚焦模式
     */
    void switchFocusMode();

    /**
     * 切换闪光灯
     */
    void switchTorch();

    /**
     * 获取camera数据
     */
    CameraData getCameraData();

    /**
     * 设置开播监听
     */
    void setLivingStartListener(CameraLivingView.LivingStartListener listener);

    /**
     * 开始直播
     */
    void start();

    /**
     * 停止直播
     */
    void stop();

    /**
     * 暂停摄像头
     */
    void pause();

    /**
     * 恢复摄像头
     */
    void resume();

    /**
     * 释放资源
     */
    void release();

}
