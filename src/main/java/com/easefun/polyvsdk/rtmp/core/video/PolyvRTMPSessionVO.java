/*
 * Holds the values of one RTMP session: channel id, app id, app secret and stream are fixed at
 * construction, while the session id can be set later.
 */
package com.easefun.polyvsdk.rtmp.core.video;

/**
 * 类描述：PolyvRTMPSession的vo类
 */

class PolyvRTMPSessionVO {
    /** 直播视频的id */
    private final String channelId;
    /** app的id */
    private final String appId;
    /** app的secret */
    private final String appSecret;
    /** 视频的固定标识 */
    private final String stream;
    /**
     * Starts as an empty string rather than null, so getSessionId returns a non-null value before
     * setSessionId is called.
     */
    private String sessionId = "";

    PolyvRTMPSessionVO(String channelId, String appId, String appSecret, String stream) {
        this.channelId = channelId;
        this.appId = appId;
        this.appSecret = appSecret;
        this.stream = stream;
    }

    /**
     * Stores the argument as given, with no check, so null or any other string replaces the
     * current value.
     */
    void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    String getSessionId() {
        return sessionId;
    }

    String getChannelId() {
        return channelId;
    }

    String getAppId() {
        return appId;
    }

    String getAppSecret() {
        return appSecret;
    }

    String getStream() {
        return stream;
    }
}
