/*
 * Package-private result of a login request: the publish data, or a failure reason.
 */
package com.easefun.polyvsdk.rtmp.core.login;

import com.easefun.polyvsdk.rtmp.core.vo.PolyvPublishVO;

/**
 * 登录请求监听
 */
interface IPolyvRTMPLoginRequestListener {
    void onSuccess(PolyvPublishVO publishVO);

    void onError(PolyvRTMPLoginErrorReason errorReason);
}
