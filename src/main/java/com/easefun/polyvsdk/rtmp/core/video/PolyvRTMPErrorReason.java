/*
 * Holds one error type from 10001 to 10017 describing why starting a stream failed. It also
 * translates raw failure codes from camera opening and live start into these types. The static
 * converters are package-private, so callers outside the package can only construct an instance or
 * read its type.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 推流开始失败回调的错误类型
 *
 */
public class PolyvRTMPErrorReason
{
    /**
     * 用户没设置摄像头
     */
    public static final int NOT_CAMERA = 10001;
    /**
     * 网络被拒绝
     */
    public static final int NETWORK_DENIED = 10002;
    /**
     * 推流地址为空
     */
    public static final int GET_NGB_PUSH_URL_EMPTY = 10003;
    /**
     * 不支持的摄像头
     */
    public static final int CAMERA_NOT_SUPPORT = 10004;
    /**
     * 相机被 Disable 的异常
     */
    public static final int CAMERA_DISABLED = 10005;
    /**
     * 打开摄像机发生未知错误
     */
    public static final int CAMERA_OPEN_FAILED = 10006;
    /**
     * 视频类型错误
     */
    public static final int VIDEO_TYPE_ERROR = 10007;
    /**
     * 音频类型错误
     */
    public static final int AUDIO_TYPE_ERROR = 10008;
    /**
     * 视频配置错误
     */
    public static final int VIDEO_CONFIGURATION_ERROR = 10009;
    /**
     * 音频配置错误
     */
    public static final int AUDIO_CONFIGURATION_ERROR = 10010;
    /**
     * 打开摄像机失败
     */
    public static final int CAMERA_ERROR = 10011;
    /**
     * 打开音频失败
     */
    public static final int AUDIO_ERROR = 10012;
    /**
     * 音频配置不适合回声消除
     */
    public static final int AUDIO_AEC_ERROR = 10013;
    /**
     * sdk版本不兼容
     */
    public static final int SDK_VERSION_ERROR = 10014;
    /**
     * 没登录
     */
    public static final int NOT_LOGIN = 10015;
    /**
     * 重新登录失败
     */
    public static final int RELOGIN_FAIL = 10016;
    /**
     * 参数错误
     */
    public static final int PARAM_ERROR = 10017;

    @IntDef({NOT_CAMERA, NETWORK_DENIED, GET_NGB_PUSH_URL_EMPTY, CAMERA_NOT_SUPPORT, CAMERA_DISABLED,
            CAMERA_OPEN_FAILED, VIDEO_TYPE_ERROR, AUDIO_TYPE_ERROR, VIDEO_CONFIGURATION_ERROR, AUDIO_CONFIGURATION_ERROR,
            CAMERA_ERROR, AUDIO_ERROR, AUDIO_AEC_ERROR, SDK_VERSION_ERROR, NOT_LOGIN, RELOGIN_FAIL, PARAM_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorReason
    {
    }

    /**
     * Set once in the constructor and never changed.
     */
    private final int type;

    public PolyvRTMPErrorReason(@ErrorReason int type)
    {
        this.type = type;
    }

    public
    @ErrorReason
    int getType()
    {
        return type;
    }

    // 摄像头打开失败的错误码转换为推流错误类型
    static
    @ErrorReason
    int cameraOpenFailErrorCodeToPolyvRTMPErrorReason(int errorReason)
    {
        @ErrorReason int rtmpErrorReason;
        // Codes 1, 2 and 3 map to CAMERA_NOT_SUPPORT, NOT_CAMERA and CAMERA_DISABLED. Any other
        // code, such as 0 or 4, becomes CAMERA_OPEN_FAILED.
        switch (errorReason)
        {
            case 1:
                rtmpErrorReason = PolyvRTMPErrorReason.CAMERA_NOT_SUPPORT;
                break;
            case 2:
                rtmpErrorReason = PolyvRTMPErrorReason.NOT_CAMERA;
                break;
            case 3:
                rtmpErrorReason = PolyvRTMPErrorReason.CAMERA_DISABLED;
                break;
            default:
                rtmpErrorReason = PolyvRTMPErrorReason.CAMERA_OPEN_FAILED;
                break;
        }
        return rtmpErrorReason;
    }

    // 开播失败的错误码转换为推流错误类型
    static
    @ErrorReason
    int livingStartErrorCodeToPolyvRTMPErrorReason(int errorReason)
    {
        @ErrorReason int rtmpErrorReason;
        // Codes 1 to 4 map to the video and audio type and configuration errors, 6 to AUDIO_ERROR,
        // 7 to AUDIO_AEC_ERROR and 8 to SDK_VERSION_ERROR. Code 5 has no case, so it, like 0 or 9,
        // falls through to CAMERA_ERROR.
        switch (errorReason)
        {
            case 1:
                rtmpErrorReason = PolyvRTMPErrorReason.VIDEO_TYPE_ERROR;
                break;
            case 2:
                rtmpErrorReason = PolyvRTMPErrorReason.AUDIO_TYPE_ERROR;
                break;
            case 3:
                rtmpErrorReason = PolyvRTMPErrorReason.VIDEO_CONFIGURATION_ERROR;
                break;
            case 4:
                rtmpErrorReason = PolyvRTMPErrorReason.AUDIO_CONFIGURATION_ERROR;
                break;
            case 6:
                rtmpErrorReason = PolyvRTMPErrorReason.AUDIO_ERROR;
                break;
            case 7:
                rtmpErrorReason = PolyvRTMPErrorReason.AUDIO_AEC_ERROR;
                break;
            case 8:
                rtmpErrorReason = PolyvRTMPErrorReason.SDK_VERSION_ERROR;
                break;
            default:
                rtmpErrorReason = PolyvRTMPErrorReason.CAMERA_ERROR;
                break;
        }
        return rtmpErrorReason;
    }
}
