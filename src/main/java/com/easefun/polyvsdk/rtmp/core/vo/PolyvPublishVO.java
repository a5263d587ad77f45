/*
 * Holds what a login yields for publishing. The six constructor values are final. The suffix, URL
 * protection flag, profile strings, app credentials and maxRate are filled in later through
 * setters and stay null or false until then. IPolyvRTMPLoginRequestListener hands an instance over
 * on success.
 */
package com.easefun.polyvsdk.rtmp.core.vo;

/**
 * 推流相关资料
 */
public class PolyvPublishVO {
    private final String url;
    private final String host;
    private final String app;
    private final String publishName;
    private final boolean isNgbEnabled;
    private final String bakUrl;
    private String suffix;
    private boolean isUrlProtected;
    private String preview;
    private String nickname;
    private String avatar;
    private String appId;
    private String appSecret;
    /**
     * Kept as a String, as given, with no parsing here.
     */
    private String maxRate;

    public PolyvPublishVO(String url, String host, String app, String publishName, boolean isNgbEnabled, String bakUrl) {
        this.url = url;
        this.host = host;
        this.app = app;
        this.publishName = publishName;
        this.isNgbEnabled = isNgbEnabled;
        this.bakUrl = bakUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getPublishName() {
        return publishName;
    }

    public boolean isNgbEnabled() {
        return isNgbEnabled;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean isUrlProtected() {
        return isUrlProtected;
    }

    public void setUrlProtected(boolean urlProtected) {
        isUrlProtected = urlProtected;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getMaxRate() {
        return maxRate;
    }

    public void setMaxRate(String maxRate) {
        this.maxRate = maxRate;
    }

    /**
     * @return 依次为预览图、昵称、头像
     */
    public String[] getInfoArr() {
        // Builds a new array on each call in the order preview, nickname, avatar, the same order
        // IPolyvRTMPLoginListener.onSuccess documents; an entry that was never set is null.
        return new String[]{preview, nickname, avatar};
    }
}
