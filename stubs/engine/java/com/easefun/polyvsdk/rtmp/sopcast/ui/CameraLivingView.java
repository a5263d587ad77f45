/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.easefun.polyvsdk.rtmp.sopcast.audio.OnAudioDenoiseListener;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraData;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraHolder;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraListener;
import com.easefun.polyvsdk.rtmp.sopcast.camera.focus.FocusPieView;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.AudioConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.CameraConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.VideoConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.entity.Watermark;
import com.easefun.polyvsdk.rtmp.sopcast.stream.packer.Packer;
import com.easefun.polyvsdk.rtmp.sopcast.stream.sender.Sender;
import com.easefun.polyvsdk.rtmp.sopcast.utils.WeakHandler;
import com.easefun.polyvsdk.rtmp.sopcast.video.ITakePictureListener;
import com.easefun.polyvsdk.rtmp.sopcast.video.effect.Effect;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The camera view: opens the camera once it has a camera configuration and is attached to a
 * window; while living, hands the sender one blank audio frame and one blank video frame, sized by
 * the current video bitrate, each tick.
 */
public class CameraLivingView extends FrameLayout {
    private static final int TICK_MS = 100;
    private static final int AUDIO_FRAME_BYTES = 2048;

    public interface LivingStartListener {
        void startError(int error);

        void startSuccess();
    }

    private final WeakHandler handler = new WeakHandler();
    private CameraConfiguration cameraConfiguration;
    private VideoConfiguration videoConfiguration;
    private CameraListener cameraListener;
    private LivingStartListener livingStartListener;
    private OnAudioDenoiseListener denoiseListener;
    private ITakePictureListener takePictureListener;
    private volatile Sender sender;
    private volatile boolean living;
    private volatile boolean mute;
    private volatile int videoBps;
    private boolean attached;
    private boolean paused;
    private int facing;
    private ScheduledExecutorService ticker;

    public CameraLivingView(Context context) {
        super(context);
    }

    public CameraLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraLivingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        openCameraWhenReady();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    private void openCameraWhenReady() {
        if (attached && !paused && cameraConfiguration != null) {
            handler.post(this::openCamera);
        }
    }

    private void openCamera() {
        if (paused || cameraConfiguration == null) {
            return;
        }
        // Only records the configuration in CameraHolder and turns the view dark grey, so opening
        // never fails here, where the engine opens and previews a real camera.
        CameraHolder.instance().openCamera(cameraConfiguration, facing);
        setBackgroundColor(Color.DKGRAY);
        if (cameraListener != null) {
            cameraListener.onOpenSuccess();
        }
    }

    public void setCameraOpenListener(CameraListener listener) {
        cameraListener = listener;
    }

    public boolean callOnTouchEvent(MotionEvent event) {
        return onTouchEvent(event);
    }

    public void setPacker(Packer packer) {
    }

    public void setEffect(Effect effect) {
    }

    public void setSender(Sender sender) {
        this.sender = sender;
    }

    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
        this.cameraConfiguration = cameraConfiguration;
        facing = cameraConfiguration.facing == CameraConfiguration.Facing.BACK ? CameraData.FACING_BACK : CameraData.FACING_FRONT;
        openCameraWhenReady();
    }

    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
        this.videoConfiguration = videoConfiguration;
        videoBps = videoConfiguration.bps;
    }

    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
    }

    public void setFocusPieRing(FocusPieView pieRing) {
    }

    public void setAspectRatio(int aspectRatio) {
    }

    public void setWatermark(Watermark watermark) {
    }

    public void setOnAudioDenoiseListener(OnAudioDenoiseListener onAudioDenoiseListener) {
        denoiseListener = onAudioDenoiseListener;
    }

    public boolean isMute() {
        return mute;
    }

    public void mute(boolean isMute) {
        mute = isMute;
    }

    public boolean setVideoBps(int bps) {
        if (!living) {
            return false;
        }
        videoBps = bps;
        return true;
    }

    public void switchCamera() {
        CameraData data = CameraHolder.instance().getCameraData();
        if (data == null) {
            return;
        }
        CameraHolder.instance().switchCamera();
        facing = data.cameraFacing;
        if (cameraListener != null) {
            cameraListener.onCameraChange();
        }
    }

    /**
     * Delivers a blank ARGB bitmap of the video size rather than a captured frame.
     */
    public void takePicture() {
        if (takePictureListener != null && videoConfiguration != null) {
            takePictureListener.onTakePicture(Bitmap.createBitmap(videoConfiguration.width, videoConfiguration.height, Bitmap.Config.ARGB_8888));
        }
    }

    public void setTakePictureListener(ITakePictureListener listener) {
        takePictureListener = listener;
    }

    public void switchFocusMode() {
        CameraHolder.instance().switchFocusMode();
    }

    public void switchTorch() {
        CameraHolder.instance().switchLight();
    }

    public CameraData getCameraData() {
        return CameraHolder.instance().getCameraData();
    }

    public void setLivingStartListener(LivingStartListener listener) {
        livingStartListener = listener;
    }

    public synchronized void start() {
        Sender s = sender;
        if (!CameraHolder.instance().isOpen() || s == null) {
            if (livingStartListener != null) {
                livingStartListener.startError(5);
            }
            return;
        }
        s.start();
        living = true;
        ticker = Executors.newSingleThreadScheduledExecutor();
        ticker.scheduleAtFixedRate(this::tick, 0, TICK_MS, TimeUnit.MILLISECONDS);
        if (livingStartListener != null) {
            livingStartListener.startSuccess();
        }
    }

    private void tick() {
        Sender s = sender;
        if (!living || s == null) {
            return;
        }
        // Each tick hands the sender a zero-filled 2048-byte audio buffer and a zero-filled video
        // buffer in place of encoded microphone and camera frames. The video buffer holds one tick
        // of the current bitrate: a bps of 600 gives 600*1000/8*100/1000 = 7500 bytes.
        byte[] audio = new byte[AUDIO_FRAME_BYTES];
        if (denoiseListener != null) {
            audio = denoiseListener.onDenoise(audio);
        }
        s.onData(audio);
        s.onData(new byte[videoBps * 1000 / 8 * TICK_MS / 1000]);
    }

    public synchronized void stop() {
        living = false;
        if (ticker != null) {
            ticker.shutdownNow();
            ticker = null;
        }
        if (sender != null) {
            sender.stop();
        }
    }

    public void pause() {
        paused = true;
        CameraHolder.instance().releaseCamera();
    }

    public void resume() {
        paused = false;
        openCameraWhenReady();
    }

    public void release() {
        stop();
        CameraHolder.instance().releaseCamera();
    }
}
