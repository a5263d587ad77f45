/*
 * Wraps a camera live view so a caller can configure, publish and stop an RTMP live stream, with
 * one entry sequence: init (run by the constructors), setConfiguration, the camera's first
 * successful open, then beginLive or capture. setConfiguration installs every camera, audio,
 * packer and listener setting through super, and the camera-open callback later builds the video
 * configuration and the RtmpSender. Publishing runs on a single-thread executor: PushStream
 * resolves the push address and connects, and PushSessionId can fetch a session id after the live
 * start succeeds. The sender listener moves the video bitrate up or down as the network is
 * reported good or bad. stop cancels both background tasks, and dispose also clears every
 * reference and shuts the executor down.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.easefun.polyvrtmp.PublishClient;
import com.easefun.polyvrtmp.audioaec.AudioAEC;
import com.easefun.polyvsdk.rtmp.core.login.IPolyvRTMPLoginListener;
import com.easefun.polyvsdk.rtmp.core.login.PolyvRTMPLoginErrorReason;
import com.easefun.polyvsdk.rtmp.core.login.PolyvRTMPLoginVerify;
import com.easefun.polyvsdk.rtmp.core.util.PolyvRTMPSDKUtil;
import com.easefun.polyvsdk.rtmp.core.vo.PolyvPublishVO;
import com.easefun.polyvsdk.rtmp.sopcast.audio.OnAudioDenoiseListener;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraData;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraHolder;
import com.easefun.polyvsdk.rtmp.sopcast.camera.CameraListener;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.AudioConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.CameraConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.configuration.VideoConfiguration;
import com.easefun.polyvsdk.rtmp.sopcast.stream.packer.Packer;
import com.easefun.polyvsdk.rtmp.sopcast.stream.packer.rtmp.RtmpPacker;
import com.easefun.polyvsdk.rtmp.sopcast.stream.sender.Sender;
import com.easefun.polyvsdk.rtmp.sopcast.stream.sender.rtmp.RtmpSender;
import com.easefun.polyvsdk.rtmp.sopcast.ui.CameraLivingView;
import com.easefun.polyvsdk.rtmp.sopcast.utils.SopCastLog;
import com.easefun.polyvsdk.rtmp.sopcast.video.ITakePictureListener;
import com.easefun.polyvsdk.rtmp.sopcast.video.effect.BeautyEffect;
import com.easefun.polyvsdk.rtmp.sopcast.video.effect.Effect;
import com.easefun.polyvsdk.rtmp.sopcast.video.effect.NullEffect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class PolyvRTMPView extends PolyvRTMPViewListenerEvent implements IPolyvRTMPView {

    // <editor-fold defaultstate="collapsed" desc="变量">
    private static final String TAG = PolyvRTMPView.class.getSimpleName();
    // <editor-fold defaultstate="collapsed" desc="context变量">
    private Context context = null;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="线程池变量">
    private ExecutorService executorService = null;
    /**
     * Pending PushStream task; startCapture and stop cancel it so only one publish attempt is in
     * flight.
     */
    private Future pushStreamFuture = null;
    /**
     * Pending PushSessionId task, queued on the same single-thread executor, so it runs only after
     * any earlier PushStream finishes.
     */
    private Future pushSessionIdFuture = null;
    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="播放变量">
    private boolean isRecording;// 是否在录播;
    /**
     * Preset chosen in setConfiguration; it supplies every audio and video number used later, and
     * the bitrate getters fall back to it while mVideoConfiguration is still null.
     */
    private PolyvRTMPDefinitionVO mDefinitionVO = null;// 定义信息；
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="缓冲视图变量">
    private View playerBufferingView = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="AEC变量">
    private AudioAEC audioAEC = null;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="特效变量">
    private NullEffect nullEffect;
    /**
     * Created once in init and reused by switchEffect, so toggling never allocates a new effect.
     */
    private BeautyEffect beautyEffect;
    /**
     * Tracks whether the effect last set is the beauty one; setEffect and switchEffect keep it in
     * step with the effect installed on super.
     */
    private boolean isBeautyEffect;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="摄像头变量">
    private CameraConfiguration.Facing facing = CameraConfiguration.Facing.BACK;//默认后摄像头
    /**
     * Guards onOpenSuccess so the video configuration and sender are built, and the prepared
     * callbacks fire, only on the first successful open; later opens, such as after switchCamera,
     * skip all of it.
     */
    private boolean isFirstCameraPrepared;// 是否第一次准备好摄像头
    // </editor-fold>

    private GestureDetector mGestureDetector;
    /**
     * Per-publish record that PushStream creates and capture clears; PushSessionId reads it from
     * the executor thread.
     */
    private PolyvRTMPSessionVO sessionVO = null;
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that constructs the
     * view; background tasks use it to touch the buffering view.
     */
    private Handler handler = new Handler();

    /**
     * Null until the camera first opens; getVGOP, getVWIDTH and getVHEIGHT return 0 until then.
     */
    private VideoConfiguration mVideoConfiguration;
    /**
     * Bitrate currently applied to the encoder; reset on connect and changed only when
     * super.setVideoBps reports success.
     */
    private int mCurrentBps;
    /**
     * Null until onOpenSuccess builds it, which is why PushStream reports CAMERA_ERROR when
     * publishing starts before the camera has opened.
     */
    private RtmpSender mRtmpSender;
    /**
     * Receives connection and network-quality events from the sender and turns them into encoder
     * start/stop, bitrate changes and the public listener callbacks.
     */
    private RtmpSender.OnSenderListener mSenderListener = new RtmpSender.OnSenderListener() {
        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected() {
            // Encoding starts only once the RTMP connection exists, and the adaptive bitrate
            // restarts from the configured base rate.
            start();
            mCurrentBps = getVideoBps();
        }

        @Override
        public void onDisConnected() {
            // A drop stops encoding and the background tasks and clears isRecording before the
            // listener hears of it; a publish failure below hides the indicator and notifies but
            // does not call stop.
            setPlayerBufferingViewVisibility(View.GONE);
            Log.e(TAG, "fail to live");
            stop();
            isRecording = false;
            callOnDisconnectionListener();
        }

        @Override
        public void onPublishFail() {
            setPlayerBufferingViewVisibility(View.GONE);
            Log.e(TAG, "fail to publish stream");
            isRecording = false;
            callOnPublishFailListener();
        }

        @Override
        public void onNetGood() {
            // Raises the rate by 50 while it stays within the maximum: with current 800 and max
            // 1000 it becomes 850, but at 980 the sum 1030 exceeds 1000 and the rate is left as
            // is.
            if (mCurrentBps + 50 <= getVideoMaxBps()) {
                SopCastLog.d(TAG, "BPS_CHANGE good up 50");
                int bps = mCurrentBps + 50;
                boolean result = PolyvRTMPView.super.setVideoBps(bps);
                if (result) {
                    mCurrentBps = bps;
                }
            } else {
                SopCastLog.d(TAG, "BPS_CHANGE good good good");
            }
            SopCastLog.d(TAG, "Current Bps: " + mCurrentBps);
        }

        @Override
        public void onNetBad() {
            // Lowers the rate by 100 while it stays at or above the minimum: with current 450 and
            // min 400 the result 350 is too low, so 450 is kept.
            if (mCurrentBps - 100 >= getVideoMinBps()) {
                SopCastLog.d(TAG, "BPS_CHANGE bad down 100");
                int bps = mCurrentBps - 100;

                boolean result = PolyvRTMPView.super.setVideoBps(bps);
                if (result) {
                    mCurrentBps = bps;
                }
            } else {
                SopCastLog.d(TAG, "BPS_CHANGE bad down 100");
            }
            SopCastLog.d(TAG, "Current Bps: " + mCurrentBps);
        }

        // Prefers the built video configuration, then the definition preset, then 0; the max and
        // min helpers below follow the same order.
        private int getVideoBps() {
            return mVideoConfiguration != null ?
                    mVideoConfiguration.bps : (mDefinitionVO != null ? mDefinitionVO.getvBitRate() : 0);
        }

        private int getVideoMaxBps() {
            return mVideoConfiguration != null ?
                    mVideoConfiguration.maxBps : (mDefinitionVO != null ? mDefinitionVO.getvMaxBitRate() : 0);
        }

        private int getVideoMinBps() {
            return mVideoConfiguration != null ?
                    mVideoConfiguration.minBps : (mDefinitionVO != null ? mDefinitionVO.getvMinBitRate() : 0);
        }


    };

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="构造器">
    public PolyvRTMPView(Context context) {
        this(context, null);
    }

    public PolyvRTMPView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates the default camera living view, calls its init, adds it as the child view, and then
     * wires it in with init(context, view).
     */
    public PolyvRTMPView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        PolyvRTMPCameraLivingView polyvCameraLivingView = new PolyvRTMPCameraLivingView(context, attrs, defStyleAttr);
        polyvCameraLivingView.init();
        addView(polyvCameraLivingView);
        init(context, polyvCameraLivingView);
    }

    /**
     * 使用其他 IPolyvRTMPCameraLivingView 实现时，可在构造方法后调用 init(context, polyvCameraLivingView)
     * 具体可以参照 PolyvRTMPCameraLivingView
     */
    public void init(Context context, IPolyvRTMPCameraLivingView polyvCameraLivingView) {
        // Sets up the collaborators every later call relies on; setConfiguration and dispose
        // assume audioAEC and executorService are non-null, so this must run again before reuse
        // after dispose.
        this.context = context;

        // 初始化IPolyvCameraLivingView
        initIPolyvCameraLivingView(polyvCameraLivingView);

        // 初始化线程池变量
        executorService = Executors.newSingleThreadExecutor();

        //初始化AEC
        audioAEC = new AudioAEC();
        //初始化特效
        nullEffect = new NullEffect(this.context);
        // Both effects are created up front so switchEffect can swap between them without
        // allocating.
        beautyEffect = new BeautyEffect(this.context);
    }
    // </editor-fold>

    private boolean isHuaWei() {
        // Matched exactly against Build.MANUFACTURER; devices that match get the fixed preview and
        // encode sizes used in setConfiguration.
        return "HUAWEI".equals(Build.MANUFACTURER);
    }

    @Override
    public void setDefaultCamera(boolean isBack) {
        // Read only when setConfiguration builds the camera configuration, so it must be called
        // before setConfiguration to take effect.
        facing = isBack ?
                CameraConfiguration.Facing.BACK :
                CameraConfiguration.Facing.FRONT;
    }

    @Override
    public void setVbitrate_kbps(int vbitrate_kbps) {
    }

    @Override
    public void setVFPS(int VFPS) {
    }

    @Override
    public void setVGOP(int VGOP) {
    }

    @Override
    public void setVWIDTH(int VWIDTH) {
    }

    @Override
    public int getVbitrate_kbps() {
        return getVbitrateKBPS();
    }

    @Override
    public int getVbitrateKBPS() {
        // Taken from the definition preset, not from the adapted mCurrentBps, so it reports the
        // configured base rate and 0 before setConfiguration.
        return mDefinitionVO == null ? 0 : mDefinitionVO.getvBitRate();
    }

    @Override
    public int getVFPS() {
        return mDefinitionVO == null ? 0 : mDefinitionVO.getvFPS();
    }

    @Override
    public int getVGOP() {
        return mVideoConfiguration == null ? 0 : mVideoConfiguration.ifi;
    }

    @Override
    public int getVWIDTH() {
        return mVideoConfiguration == null ? 0 : mVideoConfiguration.width;
    }

    @Override
    public int getVHEIGHT() {
        return mVideoConfiguration == null ? 0 : mVideoConfiguration.height;
    }

    @Override
    public String getSessionId() {
        return sessionVO == null ? "" : sessionVO.getSessionId();
    }

    // <editor-fold defaultstate="collapsed" desc="配置">
    @Override
    public void setConfiguration(int definition, int orientation) {
        // Both checks report through callOnErrorListener and return before any state is set, so a
        // failed call leaves the view unconfigured.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.NOT_CAMERA));
            return;
        }
        if (!PolyvRTMPSDKUtil.isOpenNetwork(context)) {
            callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.NETWORK_DENIED));
            return;
        }
        // 获取定义信息
        mDefinitionVO = PolyvRTMPDefinitionVO.getPolyvDefinitionVO(definition);

        //对AEC进行初始化
        audioAEC.InitAudioDeNose(mDefinitionVO.getaSampleRate() / 100 * 2, mDefinitionVO.getaSampleRate(), 1);
        // 打开日志
        SopCastLog.isOpen(true);
        // 初始化SDK
        super.init();

        //设置控制摄像头的配置
        CameraConfiguration.Builder cameraBuilder = new CameraConfiguration.Builder();
        // An orientation other than the two handled constants leaves the builder's default
        // orientation in place.
        switch (orientation) {
            case PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE:
                cameraBuilder.setOrientation(CameraConfiguration.Orientation.LANDSCAPE);
                break;
            case PolyvRTMPOrientation.SCREEN_ORIENTATION_PORTRAIT:
                cameraBuilder.setOrientation(CameraConfiguration.Orientation.PORTRAIT);
                break;
        }
        //非华为设备才设置摄像头预览的宽高
        if (!isHuaWei()) {
            // Devices matched by isHuaWei keep the builder's default preview size; every other
            // device previews at the preset resolution.
            cameraBuilder.setPreview(mDefinitionVO.getvResolution().getWidth(), mDefinitionVO.getvResolution().getHeight());
        }
        cameraBuilder.setFacing(facing);
        cameraBuilder.setFps(mDefinitionVO.getvFPS());
        CameraConfiguration cameraConfiguration = cameraBuilder.build();
        super.setCameraConfiguration(cameraConfiguration);

        //设置音频的配置
        AudioConfiguration.Builder audioBuilder = new AudioConfiguration.Builder();
        audioBuilder.setBps(mDefinitionVO.getaMinBitRate(), mDefinitionVO.getaMaxBitRate());
        audioBuilder.setFrequency(mDefinitionVO.getaSampleRate());
        super.setAudioConfiguration(audioBuilder.build());

        //要设置打开摄像头成功后的配置，放在匿名内部类里面
        super.setCameraOpenListener(new CameraListener() {// 调整摄像头，保证出流的方向
            @Override
            public void onOpenSuccess() {
                if (!isFirstCameraPrepared) {
                    isFirstCameraPrepared = true;
                    if (CameraHolder.instance().getCameraData() != null) {
                        int vResolutionWidth = mDefinitionVO.getvResolution().getWidth();
                        int vResolutionHeight = mDefinitionVO.getvResolution().getHeight();
                        // A landscape camera keeps the preset width and height; otherwise they are
                        // swapped, so a 1280x720 preset is encoded as 720x1280.
                        if (CameraHolder.instance().isLandscape()) {
                            vResolutionWidth = mDefinitionVO.getvResolution().getWidth();
                            vResolutionHeight = mDefinitionVO.getvResolution().getHeight();
                        } else {
                            vResolutionWidth = mDefinitionVO.getvResolution().getHeight();
                            vResolutionHeight = mDefinitionVO.getvResolution().getWidth();
                        }

                        VideoConfiguration.Builder videoBuilder = new VideoConfiguration.Builder();

                        // On devices matched by isHuaWei the size ignores the swap: landscape uses
                        // 1120x630 for CHAO_QING and the unswapped preset size otherwise, portrait
                        // uses 360x640, and any other orientation sets no size.
                        if (!isHuaWei()) {
                            videoBuilder.setSize(vResolutionWidth, vResolutionHeight);
                        } else {
                            switch (orientation) {
                                case PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE:
                                    //华为设备横屏清晰度 3 时使用固定尺寸
                                    if (definition == PolyvRTMPDefinition.CHAO_QING) {
                                        videoBuilder.setSize(1120, 630);
                                    } else {
                                        videoBuilder.setSize(mDefinitionVO.getvResolution().getWidth(), mDefinitionVO.getvResolution().getHeight());
                                    }

                                    break;
                                case PolyvRTMPOrientation.SCREEN_ORIENTATION_PORTRAIT:
                                    videoBuilder.setSize(360, 640);
                                    break;
                            }
                        }

                        // The video configuration carries base, min and max rates, which are the
                        // bounds onNetGood and onNetBad read from it.
                        videoBuilder.setBps(mDefinitionVO.getvBitRate(), mDefinitionVO.getvMinBitRate(), mDefinitionVO.getvMaxBitRate());
                        videoBuilder.setFps(mDefinitionVO.getvFPS());
                        mVideoConfiguration = videoBuilder.build();

                        PolyvRTMPView.super.setVideoConfiguration(mVideoConfiguration);

                        // The sender's audio and video parameters repeat the sizes chosen for the
                        // encoder above, so the two switch blocks must be kept in step when either
                        // is changed.
                        mRtmpSender = new RtmpSender();
                        mRtmpSender.setAudioParams(mDefinitionVO.getaMaxBitRate(), mDefinitionVO.getaSampleRate(), 16, false);
                        //设置直播时视频编码的宽高，华为设备使用固定尺寸
                        if (!isHuaWei()) {
                            mRtmpSender.setVideoParams(vResolutionWidth, vResolutionHeight, mDefinitionVO.getvBitRate(), mDefinitionVO.getvFPS());
                        } else {
                            switch (orientation) {
                                case PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE:
                                    //华为设备横屏清晰度 3 时使用固定尺寸
                                    if (definition == PolyvRTMPDefinition.CHAO_QING) {
                                        mRtmpSender.setVideoParams(1120, 630, mDefinitionVO.getvBitRate(), mDefinitionVO.getvFPS());
                                    } else {
                                        mRtmpSender.setVideoParams(mDefinitionVO.getvResolution().getWidth(), mDefinitionVO.getvResolution().getHeight(), mDefinitionVO.getvBitRate(), mDefinitionVO.getvFPS());
                                    }
                                    break;
                                case PolyvRTMPOrientation.SCREEN_ORIENTATION_PORTRAIT:
                                    mRtmpSender.setVideoParams(360, 640, mDefinitionVO.getvBitRate(), mDefinitionVO.getvFPS());
                                    break;
                            }
                        }
                        // The sender is handed to super only after its listener is set, so
                        // connection events from the first connect reach mSenderListener.
                        mRtmpSender.setSenderListener(mSenderListener);
                        PolyvRTMPView.super.setSender(mRtmpSender);
                    }
                    // These run on the first open even when CameraHolder has no camera data, in
                    // which case no sender exists and a later publish fails with CAMERA_ERROR.
                    callOnOpenCameraSuccessListener();
                    callOnPreparedListener();
                }
            }

            @Override
            public void onOpenFail(int errCode) {
                // Camera error codes are mapped into this view's error reasons before reaching the
                // public listener.
                callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.cameraOpenFailErrorCodeToPolyvRTMPErrorReason(errCode)));
            }

            @Override
            public void onCameraChange() {
                callOnCameraChangeListener();
            }
        });
        // The detector is fed from the touch listener below; it must exist before any touch event
        // arrives.
        mGestureDetector = new GestureDetector(context, new GestureListener());
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs after the detector sees it.
                return false;
            }
        });
        //sdk选择的打包类
        RtmpPacker packer = new RtmpPacker();
        //提前初始化音频
        packer.initAudioParams(mDefinitionVO.getaSampleRate(), 16, false);
        // The packer's audio parameters are set before it is installed, matching the sample rate
        // given to the sender in onOpenSuccess.
        super.setPacker(packer);

        /**
         * 直播开始回调
         */
        super.setLivingStartListener(new CameraLivingView.LivingStartListener() {
            @Override
            public void startError(int errcode) {
                // 停止直播
                stop();
                // stop is called before the error is reported, so the encoder and background tasks
                // are halted when the listener runs.
                callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.livingStartErrorCodeToPolyvRTMPErrorReason(errcode)));
            }

            @Override
            public void startSuccess() {
                setPlayerBufferingViewVisibility(View.GONE);
                callOnLivingStartSuccessListener();

                // With strategy 2 the session id was fetched before connecting and is reported at
                // once; otherwise it is fetched now in the background.
                if (sessionVO != null && !TextUtils.isEmpty(sessionVO.getSessionId())) {
                    callOnCallbackSessionIdListenerOnSuccess(sessionVO.getSessionId());
                } else {
                    cancelPushSessionIdFuture();

                    if (executorService != null) {
                        // Skipped once dispose has shut down and nulled the executor.
                        pushSessionIdFuture = executorService.submit(new PushSessionId());
                    }
                }
            }
        });
        super.setOnAudioDenoiseListener(new OnAudioDenoiseListener() {
            @Override
            public byte[] onDenoise(byte[] audio) {
                // Denoising runs on a copy, and the copy is what gets returned to the audio path.
                int len = audio.length;
                byte[] buf = new byte[len];
                System.arraycopy(audio, 0, buf, 0, len);
                audioAEC.AudioDeNose44KL(buf);
                return buf;
            }
        });
        super.setTakePictureListener(new ITakePictureListener() {
            @Override
            public void onTakePicture(Bitmap bitmap) {
                callOnTakePictureListener(bitmap);
            }
        });
    }

    @Override
    public void toggleFrontBackCamera() {
        switchCamera();
    }

    @Override
    public void switchCamera() {
        super.switchCamera();
    }

    @Override
    public boolean isBackCamera() {
        // Uses super.getCameraData because this class's own getCameraData override returns null.
        int camera = super.getCameraData().cameraFacing;
        // cameraFacing 为 2 表示后摄像头
        return camera == CameraData.FACING_BACK;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="直播控制">

    @Deprecated
    @Override
    public void capture(String publishName) {
        capture();
    }

    @Deprecated
    @Override
    public void capture() {
        // An empty channel id and credentials with strategy 1 pass the parameter check, since only
        // strategy 2 demands non-empty values.
        capture("", "", "", 1);
    }

    @Deprecated
    @Override
    public void capture(@NonNull String channelId, @NonNull String appId, @NonNull String appSecret) {
        capture(channelId, appId, appSecret, 1);
    }

    /**
     * @param channelId 频道号
     * @param appId 应用 ID
     * @param appSecret 密钥
     * @param strategy 获取 sessionId 的策略；1、直播开始成功之后获取 2、推流前先请求通知接口获取
     */
    @Deprecated
    @Override
    public void capture(@NonNull final String channelId, @NonNull final String appId, @NonNull final String appSecret, final int strategy) {
        // Strategy 2 requests the session id before connecting, so it cannot go ahead without all
        // three values.
        if (strategy == 2 && (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret))) {
            callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.PARAM_ERROR));
            return;
        }

        // Clears the previous session so startSuccess never reports a stale id, and shows the
        // buffering indicator until connect, failure or error hides it.
        sessionVO = null;
        setPlayerBufferingViewVisibility(View.VISIBLE);
        PolyvPublishVO publishVO = PolyvRTMPLoginVerify.getPolyvPublishVO();
        if (publishVO == null) {
            // 重新登陆，获取推流信息；
            PolyvRTMPLoginVerify.reverify(new IPolyvRTMPLoginListener() {
                @Override
                public void onSuccess(String[] preview_nickname_avatar) {
                    // After re-login the appId and appSecret come from the refreshed publish
                    // record, not from the arguments; only channelId is kept from the caller.
                    startCapture(channelId, PolyvRTMPLoginVerify.getPolyvPublishVO().getAppId(), PolyvRTMPLoginVerify.getPolyvPublishVO().getAppSecret(), strategy);
                }

                @Override
                public void onError(PolyvRTMPLoginErrorReason errorReason) {
                    Log.e(TAG, String.format("重新登陆失败，失败类型:%d，错误信息:%s", errorReason.getType(), errorReason.getMsg()));
                    setPlayerBufferingViewVisibility(View.GONE);
                    callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.RELOGIN_FAIL));
                }
            }, context);
        } else {
            startCapture(channelId, appId, appSecret, strategy);
        }
    }

    @Override
    public void beginLive(@NonNull String channelId) {
        beginLive(channelId, 1);
    }

    @Override
    public void beginLive(@NonNull String channelId, int strategy) {
        // Credentials are read from the stored login record; when no record exists they stay empty
        // and capture re-verifies the login.
        if (TextUtils.isEmpty(channelId)) {
            callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.PARAM_ERROR));
            return;
        }
        String appId = "";
        String appSecret = "";
        PolyvPublishVO publishVO = PolyvRTMPLoginVerify.getPolyvPublishVO();
        if (publishVO != null) {
            appId = publishVO.getAppId();
            appSecret = publishVO.getAppSecret();
        }
        capture(channelId, appId, appSecret, strategy);
    }

    private void startCapture(@NonNull String channelId, @NonNull String appId, @NonNull String appSecret, int strategy) {
        PolyvPublishVO publishVO = PolyvRTMPLoginVerify.getPolyvPublishVO();
        // The publish record is read again because re-login can run between capture and this call.
        if (publishVO == null) {
            setPlayerBufferingViewVisibility(View.GONE);
            callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.NOT_LOGIN));
            return;
        }

        // 如果上一次录制线程还在运行，则取消线程运行；
        cancelPushStreamFuture();
        // The publish attempt runs on the executor because it may make blocking network calls for
        // the session id and the push address.
        pushStreamFuture = executorService.submit(new PushStream(channelId, appId, appSecret, strategy, publishVO));
    }

    private void cancelPushStreamFuture() {
        if (pushStreamFuture != null && !pushStreamFuture.isDone()) {
            // cancel(true) interrupts a running task; if it returns false, get waits for the
            // task's outcome and any exception is ignored, so nothing earlier is still running
            // when a new task is submitted.
            if (!pushStreamFuture.cancel(true)) {
                try {
                    pushStreamFuture.get();
                } catch (Exception e) {
                }
            }
        }
    }

    private void cancelPushSessionIdFuture() {
        if (pushSessionIdFuture != null && !pushSessionIdFuture.isDone()) {
            if (!pushSessionIdFuture.cancel(true)) {
                try {
                    pushSessionIdFuture.get();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Fetches the session id after the live start succeeded and reports success or failure through
     * the session id callbacks.
     */
    private class PushSessionId implements Runnable {
        @Override
        public void run() {
            if (sessionVO != null) {
                String sessionId = getData(sessionVO.getChannelId(), sessionVO.getAppId(), sessionVO.getAppSecret(), sessionVO.getStream());
                if (TextUtils.isEmpty(sessionId)) {
                    callOnCallbackSessionIdListenerOnFailure();
                } else if (sessionVO != null) {
                    sessionVO.setSessionId(sessionId);
                    callOnCallbackSessionIdListenerOnSuccess(sessionId);
                }
            }
        }
    }

    /**
     * Resolves the push address for one publish attempt and connects the sender; it runs on the
     * executor so its network calls stay off the calling thread.
     */
    private class PushStream implements Runnable {
        private final String channelId;
        private final String appId;
        private final String appSecret;
        private final int strategy;
        private final PolyvPublishVO publishVO;

        private PushStream(@NonNull String channelId, @NonNull String appId, @NonNull String appSecret, int strategy, @NonNull PolyvPublishVO publishVO) {
            this.channelId = channelId;
            this.appId = appId;
            this.appSecret = appSecret;
            this.strategy = strategy;
            this.publishVO = publishVO;
        }

        @Override
        public void run() {
            // 摄像头未打开时还没有推流器
            if (mRtmpSender == null) {
                setPlayerBufferingViewVisibility(View.GONE);
                callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.CAMERA_ERROR));
                return;
            }
            // The publish name doubles as the stream name for session id requests, both here and
            // later in PushSessionId.
            sessionVO = new PolyvRTMPSessionVO(channelId, appId, appSecret, publishVO.getPublishName());
            // 请求sessionId
            if (strategy == 2) {
                // With strategy 2 a failed session id request ends the attempt before any
                // connection is made.
                String sessionId = getData(channelId, appId, appSecret, publishVO.getPublishName());
                if (TextUtils.isEmpty(sessionId)) {
                    setPlayerBufferingViewVisibility(View.GONE);
                    callOnCallbackSessionIdListenerOnFailure();
                    return;
                }
                sessionVO.setSessionId(sessionId);
            }
            // 请求流地址
            String pushUrl = publishVO.getUrl() + publishVO.getPublishName();
            // Address choice: the NGB lookup when enabled, the publish URL plus its suffix when
            // the URL is protected, or the plain publish URL; isRecording turns true only once
            // connect has been called.
            if (publishVO.isNgbEnabled()) {
                requestNGB(pushUrl);
            } else if (publishVO.isUrlProtected()) {
                //rtmp sender
                mRtmpSender.setAddress(String.format("%s%s", pushUrl, publishVO.getSuffix()));
                mRtmpSender.connect();
                isRecording = true;
            } else {
                //rtmp sender
                mRtmpSender.setAddress(pushUrl);
                mRtmpSender.connect();
                isRecording = true;
            }
        }

        private void requestNGB(String oldPushUrl) {
            String newPushUrl = "";
            // Makes up to three lookups and stops at the first non-empty result; three empty
            // results report GET_NGB_PUSH_URL_EMPTY.
            for (int i = 0; i < 3; i++) {
                newPushUrl = getNGBPushUrl(oldPushUrl);
                if (!TextUtils.isEmpty(newPushUrl)) {
                    break;
                }
            }

            if (TextUtils.isEmpty(newPushUrl)) {
                setPlayerBufferingViewVisibility(View.GONE);
                callOnErrorListener(new PolyvRTMPErrorReason(PolyvRTMPErrorReason.GET_NGB_PUSH_URL_EMPTY));
            } else {
                mRtmpSender.setAddress(newPushUrl);
                mRtmpSender.connect();
                isRecording = true;
                Log.d(TAG, String.format("NGB url=%s", newPushUrl));
            }
        }

        /**
         * Sends the current push URL in request headers, reads the whole reply body and returns it
         * with newlines and tabs removed; a non-200 status or any exception gives an empty string.
         */
        private String getNGBPushUrl(String oldPushUrl) {
            String pushUrl = "";

            URL url = null;
            InputStream inputStream = null;
            ReadableByteChannel readableByteChannel = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            WritableByteChannel writableByteChannel = null;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL("http://sdkoptedge.chinanetcenter.com");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("WS_URL", oldPushUrl);
                urlConnection.setRequestProperty("WS_RETIP_NUM", "1");
                urlConnection.setRequestProperty("WS_URL_TYPE", "3");
                // Both timeouts are 5000 ms, so one attempt can take about 10 seconds and
                // requestNGB's three attempts about 30 before it gives up.
                urlConnection.setReadTimeout(5000);
                urlConnection.setConnectTimeout(5000);
                urlConnection.connect();
                final int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e(TAG, "get ngb push url response code = " + responseCode);
                    return "";
                }
                inputStream = urlConnection.getInputStream();
                readableByteChannel = Channels.newChannel(inputStream);
                byteArrayOutputStream = new ByteArrayOutputStream();
                writableByteChannel = Channels.newChannel(byteArrayOutputStream);
                ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
                // The 1024-byte buffer is flipped before each write and cleared after it, so each
                // chunk is copied exactly once into the output stream.
                while (readableByteChannel.read(byteBuffer) != -1) {
                    byteBuffer.flip();
                    writableByteChannel.write(byteBuffer);
                    byteBuffer.clear();
                }
                byteBuffer.clear();
                pushUrl = byteArrayOutputStream.toString().replace("\n", "").replace("\t", "");
            } catch (Exception e) {
                Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
            } finally {
                // Resources are closed in reverse order of opening, each in its own try, so a
                // failure closing one still lets the rest close.
                if (writableByteChannel != null) {
                    try {
                        writableByteChannel.close();
                    } catch (IOException e) {
                        Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                    }
                }
                if (byteArrayOutputStream != null) {
                    try {
                        byteArrayOutputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                    }
                }
                if (readableByteChannel != null) {
                    try {
                        readableByteChannel.close();
                    } catch (IOException e) {
                        Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return pushUrl;
        }
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        // Stops the encoder through super first, then cancels both background tasks; cancelling
        // can block while a task that could not be cancelled finishes.
        super.stop();
        // 停止直播
        // 取消推流与获取 sessionId 的线程
        cancelPushStreamFuture();
        cancelPushSessionIdFuture();
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void dispose() {
        // 停止录制
        stop();
        // Order matters: stop and release need the sender and executor that are cleared below.
        release();
        //置空listener和context
        clearListener();
        context = null;
        pushStreamFuture = null;
        pushSessionIdFuture = null;
        if (executorService != null) {
            // shutdown lets an already queued task finish while refusing new ones; startSuccess
            // checks for a null executor before submitting.
            executorService.shutdown();
            executorService = null;
        }
        sessionVO = null;
        mDefinitionVO = null;
        playerBufferingView = null;
        mVideoConfiguration = null;
        mGestureDetector = null;
        mRtmpSender = null;
        //释放AEC
        audioAEC.ExitAudioDeNose();
    }

    @Override
    public void destroy() {
        dispose();
    }

    @Override
    public void setClient(PublishClient client) {
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="其他控制">
    @Override
    public void setPlayerBufferingIndicator(@NonNull View view) {
        // The view is only shown or hidden through setPlayerBufferingViewVisibility, on the
        // handler's thread.
        playerBufferingView = view;
    }

    @Override
    public void setRenderScreenSize(int renderScreenSize) {
        super.setAspectRatio(renderScreenSize);
    }

    @Override
    public void setEffect(Effect effect) {
        super.setEffect(effect);
        // Keeps isBeautyEffect matching the installed effect so the next switchEffect toggles the
        // right way.
        if (effect instanceof BeautyEffect) {
            isBeautyEffect = true;
        } else {
            isBeautyEffect = false;
        }
    }

    @Override
    public void switchEffect() {
        // Toggles between the two effects made in init: NullEffect when the beauty effect is
        // active, BeautyEffect otherwise.
        if (isBeautyEffect) {
            super.setEffect(nullEffect);
        } else {
            super.setEffect(beautyEffect);
        }
        isBeautyEffect = !isBeautyEffect;
    }

    private void setPlayerBufferingViewVisibility(final int visibility) {
        // Posting lets worker threads such as PushStream change the view's visibility; the null
        // check is repeated inside because dispose can clear the view before the post runs.
        if (playerBufferingView != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (playerBufferingView != null) {
                        playerBufferingView.setVisibility(visibility);
                    }
                }
            });
        }
    }

    // <editor-fold defaultstate="collapsed" desc="请求通知">
    @NonNull
    private String getData(@NonNull String channelId, @NonNull String appId, @NonNull String appSecret, @NonNull String stream) {
        // Any empty argument returns an empty string without a network call, which callers treat
        // as failure.
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(appSecret) || TextUtils.isEmpty(stream)) {
            return "";
        }

        List<String> serverList = new ArrayList<>(2);
        serverList.add("https://live.notify.example/api/v2/sdk_notify.json");
        // Each server in the list gets up to three attempts, and the first non-empty reply is
        // returned.
        for (String server : serverList) {
            for (int i = 0; i < 3; i++) {
                String data = sendNotifyStream(server, channelId, appId, appSecret, stream);

                if (!TextUtils.isEmpty(data)) {
                    return data;
                }
            }
        }

        return "";
    }

    @NonNull
    private String sendNotifyStream(@NonNull String requestUrl, @NonNull String channelId, @NonNull String appId, @NonNull String appSecret, String stream) {
        Random random = new Random();
        long timestamp = System.currentTimeMillis();
        // The millisecond timestamp is shifted three decimal places and the last three digits come
        // from the random draw: timestamp 1700 and draw 2345 give (2345 + 1000) % 1000 = 345, so
        // 1700345, sent below in base 36.
        long sessionId = timestamp * 1000 + (random.nextInt(Integer.MAX_VALUE) + 1000) % 1000;

        StringBuilder sb = new StringBuilder();
        sb.append(requestUrl)
                .append("?number=")
                .append(channelId)
                .append("&stream=")
                .append(stream)
                .append("&timestamp=")
                .append(timestamp)
                .append("&sign=")
                .append(PolyvRTMPUtil.SHA(appSecret + channelId + timestamp + appSecret))
                .append("&logoPc=alone")
                .append("&sessionId=")
                .append(Long.toString(sessionId, 36))
                .append("&appId=")
                .append(appId);

        String data = PolyvRTMPSDKUtil.getUrl2String(sb.toString(), 5000, 5000, null, null);
        if (!TextUtils.isEmpty(data)) {
            data = data.replace("\n", "").replace("\t", "");
        }
        // A reply of "0" counts as failure, as does an empty one, so getData retries.
        if ("0".equals(data)) {
            data = "";
        }

        return data;
    }
    // </editor-fold>
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="GestureListener">

    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Returns whatever SimpleOnGestureListener.onFling returns.
            if (((e1.getX() - e2.getX() > 100) && (Math.abs(velocityX) > 200))
                    || ((e2.getX() - e1.getX() > 100) && (Math.abs(velocityX) > 200))) {

            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="兼容类">
    @Deprecated
    @Override
    public void init() {
    }

    @Deprecated
    @Override
    public void setLivingStartListener(CameraLivingView.LivingStartListener l) {
    }

    @Deprecated
    @Override
    public void setPacker(Packer packer) {
    }

    @Deprecated
    @Override
    public void setSender(Sender sender) {
    }

    @Deprecated
    @Override
    public void setVideoConfiguration(VideoConfiguration videoConfiguration) {
    }

    @Deprecated
    @Override
    public void setCameraConfiguration(CameraConfiguration cameraConfiguration) {
    }

    @Deprecated
    @Override
    public void setAudioConfiguration(AudioConfiguration audioConfiguration) {
    }

    @Deprecated
    @Override
    public void setCameraOpenListener(CameraListener cameraOpenListener) {
    }

    @Deprecated
    @Override
    public void setOnAudioDenoiseListener(OnAudioDenoiseListener l) {
    }

    @Deprecated
    @Override
    public CameraData getCameraData() {
        // Always null; internal code reads camera data through super.getCameraData.
        return null;
    }

    @Deprecated
    @Override
    public void setAspectRatio(int aspectRatio) {
        // Forwards to setRenderScreenSize, which applies the ratio through super.setAspectRatio.
        setRenderScreenSize(aspectRatio);
    }

    @Deprecated
    @Override
    public void setTakePictureListener(ITakePictureListener l) {
    }

    // </editor-fold>

    @Override
    protected void callOnErrorListener(PolyvRTMPErrorReason errorReason) {
        super.callOnErrorListener(errorReason);
        // Every error path, including those raised on worker threads, also hides the buffering
        // indicator after the listener is told.
        setPlayerBufferingViewVisibility(View.GONE);
    }
}
