/*
 * Defines the publishing view: a camera preview whose encoding settings can be tuned by setters,
 * configured by setConfiguration and then started by beginLive on a channel. PolyvSettingActivity
 * calls setConfiguration, waits for the prepared callback, then calls beginLive. setDefaultCamera
 * has to come before setConfiguration. The capture overloads are deprecated, and setClient takes
 * the empty, deprecated PublishClient.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.support.annotation.NonNull;
import android.view.View;

import com.easefun.polyvrtmp.PublishClient;

/**
 * 推流视图
 */
public interface IPolyvRTMPView {

    /**
     * 设置默认使用的摄像头，需在 setConfiguration 之前调用
     *
     * @param isBack true 为后摄像头
     */
    void setDefaultCamera(boolean isBack);

    void setVbitrate_kbps(int vbitrate_kbps);

    void setVFPS(int VFPS);

    void setVGOP(int VGOP);

    void setVWIDTH(int VWIDTH);

    int getVbitrate_kbps();

    int getVbitrateKBPS();

    int getVFPS();

    int getVGOP();

    int getVWIDTH();

    int getVHEIGHT();

    /**
     * PolyvSettingActivity receives the session id through IPolyvRTMPOnCallbackSessionIdListener
     * rather than through this getter.
     */
    String getSessionId();

    /**
     * @param definition  {@link PolyvRTMPDefinition}
     * @param orientation {@link PolyvRTMPOrientation}
     */
    void setConfiguration(int definition, int orientation);

    void toggleFrontBackCamera();

    boolean isBackCamera();

    @Deprecated
    void capture(String publishName);

    @Deprecated
    void capture();

    @Deprecated
    void capture(@NonNull String channelId, @NonNull String appId, @NonNull String appSecret);

    @Deprecated
    void capture(@NonNull String channelId, @NonNull String appId, @NonNull String appSecret, int strategy);

    /**
     * 开始直播
     */
    void beginLive(@NonNull String channelId);

    /**
     * @param strategy 获取 sessionId 的策略；1、直播开始成功之后获取 2、推流前先请求通知接口获取
     */
    void beginLive(@NonNull String channelId, int strategy);

    void dispose();

    void destroy();

    void setClient(PublishClient client);

    void setPlayerBufferingIndicator(@NonNull View view);

    /**
     * @param renderScreenSize {@link PolyvRTMPRenderScreenSize}
     */
    void setRenderScreenSize(int renderScreenSize);

    /**
     * 切换美颜特效
     */
    void switchEffect();
}
