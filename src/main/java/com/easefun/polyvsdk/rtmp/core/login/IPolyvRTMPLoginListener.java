package com.easefun.polyvsdk.rtmp.core.login;

/**
 * 登录监听
 */
public interface IPolyvRTMPLoginListener {
    /**
     * 登录成功
     *
     * @param preview_nickname_avatar 依次为预览图、昵称、头像
     */
    void onSuccess(String[] preview_nickname_avatar);

    /**
     * 登录失败
     */
    void onError(PolyvRTMPLoginErrorReason errorReason);
}
