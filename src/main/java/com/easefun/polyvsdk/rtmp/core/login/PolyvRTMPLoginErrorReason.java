/*
 * Describes a login failure as an int type fixed at construction and a message that starts empty
 * and may be set later.
 */
package com.easefun.polyvsdk.rtmp.core.login;

/**
 * 登录失败的原因
 */
public class PolyvRTMPLoginErrorReason {
    private final int type;
    private String msg = "";

    public PolyvRTMPLoginErrorReason(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
