/*
 * A FrameLayout that fulfils IPolyvRTMPCameraLivingView by passing each interface call unchanged
 * to a delegate and returning the delegate's result, with no logic of its own. The delegate field
 * starts null and is filled only by initIPolyvCameraLivingView, so a subclass must call that
 * before any interface method, or the call throws NullPointerException. Subclasses such as
 * PolyvRTMPViewListenerEvent inherit this forwarding and add their own behaviour on top.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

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
 * 类描述：{@link IPolyvRTMPCameraLivingView}的代理转发
 */
class PolyvRTMPForwardingCameraLivingView extends FrameLayout implements IPolyvRTMPCameraLivingView {

    /**
     * 被代理的{@link IPolyvRTMPCameraLivingView}
     */
    private IPolyvRTMPCameraLivingView cameraLivingView = null;

    /**
     * The constructors only pass their arguments to FrameLayout; none of them sets the delegate,
     * so it stays null until initIPolyvCameraLivingView runs.
     */
    public PolyvRTMPForwardingCameraLivingView(Context context) {
        super(context);
    }

    public PolyvRTMPForwardingCameraLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolyvRTMPForwardingCameraLivingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化代理的对象
     *
     * @param cameraLivingView 被代理的对象
     */
    protected void initIPolyvCameraLivingView(IPolyvRTMPCameraLivingView cameraLivingView) {
        // Overwrites any earlier delegate without releasing it; a null argument makes every
        // forwarded method throw NullPointerException.
        this.cameraLivingView = cameraLivingView;
    }

    @Override
    public void init() {
        // Like every method below, this does no checks of its own, so any required order of init,
        // configuration, start, stop and release calls is left to the delegate to enforce.
        cameraLivingView.init();
    }

    @Override
    public void setLivingStartListener(CameraLivingView.LivingStartListener l) {
        cameraLivingView.setLivingStartListener(l);
    }

    @Override
    public void setPacker(Packer packer) {
        cameraLivingView.setPacker(packer);
    }

    @Override
    public void setSender(Sender sender) {
        cameraLivingView.setSender(sender);
    }

    @Override
    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        cameraLivingView.setVideoConfiguration(videoConfiguration);
    }

    @Override
    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        cameraLivingView.setCameraConfiguration(cameraConfiguration);
    }

    @Override
    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
        cameraLivingView.setAudioConfiguration(audioConfiguration);
    }

    @Override
    public void start() {
        cameraLivingView.start();
    }

    @Override
    public void stop() {
        cameraLivingView.stop();
    }

    @Override
    public void pause() {
        cameraLivingView.pause();
    }

    @Override
    public void resume() {
        cameraLivingView.resume();
    }

    @Override
    public void mute(boolean mute) {
        cameraLivingView.mute(mute);
    }

    @Override
    public boolean isMute() {
        // Returns the delegate's mute state; this view keeps no copy of it.
        return cameraLivingView.isMute();
    }

    @Override
    public void setOnAudioDenoiseListener(OnAudioDenoiseListener l) {
        cameraLivingView.setOnAudioDenoiseListener(l);
    }

    @Override
    public void setEffect(Effect effect) {
        cameraLivingView.setEffect(effect);
    }

    @Override
    public void setWatermark(Watermark watermark) {
        cameraLivingView.setWatermark(watermark);
    }

    @Override
    public boolean setVideoBps(int bps) {
        // The boolean comes straight from the delegate; bps is not checked here, so zero or
        // negative values reach the delegate unchanged.
        return cameraLivingView.setVideoBps(bps);
    }

    @Override
    public void setCameraOpenListener(CameraListener cameraOpenListener) {
        cameraLivingView.setCameraOpenListener(cameraOpenListener);
    }

    @Override
    public void switchCamera() {
        cameraLivingView.switchCamera();
    }

    @Override
    public CameraData getCameraData() {
        // Returns the delegate's object itself; nothing is cached in this view.
        return cameraLivingView.getCameraData();
    }

    @Override
    public void switchFocusMode() {
        cameraLivingView.switchFocusMode();
    }

    @Override
    public void switchTorch() {
        cameraLivingView.switchTorch();
    }

    @Override
    public void setFocusPieRing(FocusPieView focusPieView) {
        cameraLivingView.setFocusPieRing(focusPieView);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        cameraLivingView.setAspectRatio(aspectRatio);
    }

    @Override
    public void takePicture() {
        cameraLivingView.takePicture();
    }

    @Override
    public void setTakePictureListener(ITakePictureListener l) {
        cameraLivingView.setTakePictureListener(l);
    }

    @Override
    public void release() {
        // Releases only the delegate; the field still points to it, so later calls still reach the
        // released object.
        cameraLivingView.release();
    }

    @Override
    public boolean callOnTouchEvent(MotionEvent event) {
        // Lets a caller route a touch event to the delegate and returns the delegate's handled
        // flag; FrameLayout's own onTouchEvent is not overridden here.
        return cameraLivingView.callOnTouchEvent(event);
    }
}
