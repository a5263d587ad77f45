/*
 * Performs one teacher login against the live service on whichever thread runs it, and reports the
 * result to a request listener. run checks the channel id and password, then calls requestServer.
 * requestServer signs the credentials and retries the HTTP POST in postUrl2String up to three
 * times. run then turns the JSON status and stream fields into a PolyvPublishVO. Each path ends in
 * at most one onError or onSuccess call, and no call is made when no listener was given.
 */
package com.easefun.polyvsdk.rtmp.core.login;

import android.text.TextUtils;
import android.util.Log;

import com.easefun.polyvsdk.rtmp.core.util.PolyvRTMPSDKUtil;
import com.easefun.polyvsdk.rtmp.core.vo.PolyvPublishVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 连接服务器,验证请求
 */
class PolyvRTMPLoginRequest implements Runnable {

    private static final String TAG = PolyvRTMPLoginRequest.class.getSimpleName();

    private final String channelId;
    private final String password;
    private final IPolyvRTMPLoginRequestListener loginRequestListener;

    PolyvRTMPLoginRequest(String channelId, String password, IPolyvRTMPLoginRequestListener loginRequestListener) {
        this.channelId = channelId;
        this.password = password;
        this.loginRequestListener = loginRequestListener;
    }

    @Override
    public void run() {
        // Input checks run before any network work. An empty channelId reports type 5 and an empty
        // password type 6, the same types reverify uses when stored values are missing.
        if (TextUtils.isEmpty(channelId)) {
            callPolyvLoginListenerOnError(5);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            callPolyvLoginListenerOnError(6);
            return;
        }
        // A null result means none of the three attempts produced a parseable JSON body, which is
        // reported as type 8.
        JSONObject obj = requestServer(channelId, password, null);
        if (obj == null) {
            callPolyvLoginListenerOnError(8);
        } else {
            // A missing or empty status gives type 1. Any status other than "error" or "ok" falls
            // through to type 4 at the end.
            String status = obj.optString("status", "");
            if (TextUtils.isEmpty(status)) {
                callPolyvLoginListenerOnError(1);
            } else if ("error".equals(status)) {
                // The server's message goes on a type 2 reason. It is sent directly because
                // callPolyvLoginListenerOnError cannot set a message.
                if (loginRequestListener != null) {
                    PolyvRTMPLoginErrorReason loginErrorReason = new PolyvRTMPLoginErrorReason(2);
                    loginErrorReason.setMsg(obj.optString("msg", ""));
                    loginRequestListener.onError(loginErrorReason);
                }
            } else if ("ok".equals(status)) {
                // A response without liveScene counts as "alone". Only "alone" and "topclass" go
                // on to build publish data; any other scene gets type 9 with a fixed message.
                String liveScene = obj.optString("liveScene", "alone");
                if ("alone".equals(liveScene) || "topclass".equals(liveScene)) {
                    String publishName = obj.optString("stream", "");
                    String bakUrl = "";
                    String isUrlProtectedStr = obj.optString("isUrlProtected", "NO");
                    boolean isUrlProtected = false;
                    String suffix = "";
                    String isNgbEnabledStr = obj.optString("isNgbEnabled", "NO");
                    boolean isNgbEnabled = false;
                    String url;
                    // The push address is picked by precedence. If isNgbEnabled is "Y", ngbUrl is
                    // used and bakUrl is kept as a backup. Otherwise, if isUrlProtected is "Y",
                    // bakUrl becomes the address and its suffix is kept. Otherwise the plain url
                    // is used. Only the exact string "Y" enables either flag.
                    if ("Y".equals(isNgbEnabledStr)) {
                        isNgbEnabled = true;
                        url = obj.optString("ngbUrl", "");
                        bakUrl = obj.optString("bakUrl", "");
                    } else if ("Y".equals(isUrlProtectedStr)) {
                        isUrlProtected = true;
                        url = obj.optString("bakUrl", "");
                        suffix = obj.optString("suffix", "");
                    } else {
                        url = obj.optString("url", "");
                    }
                    // Both an address and a stream name are required; if either is empty the
                    // result is type 4.
                    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(publishName)) {
                        callPolyvLoginListenerOnError(4);
                    } else {
                        String host;
                        String app;
                        try {
                            String value = url.substring(url.contains("rtmp://") ? 7 : 0);
                            host = value.substring(0, value.indexOf("/"));
                            app = value.substring(value.indexOf("/") + 1, value.lastIndexOf("/"));
                        } catch (Exception e) {
                            Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                            callPolyvLoginListenerOnError(4);
                            return;
                        }
                        // Optional fields read with optString become an empty string when absent.
                        PolyvPublishVO publishVO = new PolyvPublishVO(url, host, app, publishName, isNgbEnabled, bakUrl);
                        publishVO.setSuffix(suffix);
                        publishVO.setUrlProtected(isUrlProtected);
                        publishVO.setPreview(obj.optString("preview"));
                        publishVO.setNickname(obj.optString("nickname"));
                        publishVO.setAvatar(obj.optString("avatar"));
                        publishVO.setAppId(obj.optString("appId"));
                        publishVO.setAppSecret(obj.optString("appSecret"));
                        publishVO.setMaxRate(obj.optString("maxRate"));
                        callPolyvLoginListenerOnSuccess(publishVO);
                    }
                } else {
                    if (loginRequestListener != null) {
                        PolyvRTMPLoginErrorReason loginErrorReason = new PolyvRTMPLoginErrorReason(9);
                        loginErrorReason.setMsg("请使用普通直播场景频道登录");
                        loginRequestListener.onError(loginErrorReason);
                    }
                }
            } else {
                callPolyvLoginListenerOnError(4);
            }
        }
    }

    /**
     * Each attempt MD5-hashes the password and signs the fixed host string, the channel id, the
     * hashed password and a fresh millisecond timestamp, so a retry never reuses an old signature.
     * The loop stops at the first body that parses as JSON, and returns null if none of the three
     * does. exceptionList, when non-null, collects parse and transport failures.
     */
    private JSONObject requestServer(String channelId, String password, ArrayList<String> exceptionList) {
        String passwordMD5, sign;
        StringBuilder paramsSB = new StringBuilder();
        JSONObject obj = null;
        for (int i = 0; i < 3; i++) { //max 3
            long ts = System.currentTimeMillis();
            passwordMD5 = PolyvRTMPSDKUtil.MD5(password);
            sign = PolyvRTMPSDKUtil.MD5(String.format("live.polyv.net%s%s%s", channelId, passwordMD5, ts));
            // Clearing the builder lets each attempt reuse it without appending to the previous
            // parameters.
            paramsSB.delete(0, paramsSB.length());
            // The channel id is sent as both number and account, and only the hashed password is
            // sent.
            paramsSB.append("number=").append(channelId)
                    .append("&account=").append(channelId)
                    .append("&passwd=").append(passwordMD5)
                    .append("&sign=").append(sign)
                    .append("&timestamp=").append(ts);
            String body = postUrl2String(paramsSB.toString(), exceptionList);
            // postUrl2String returns an empty body on any failure or non-200 status; that case
            // skips parsing and moves on to the next attempt.
            if (!TextUtils.isEmpty(body)) {
                try {
                    obj = new JSONObject(body);
                } catch (JSONException e) {
                    if (exceptionList != null)
                        exceptionList.add(PolyvRTMPSDKUtil.getExceptionFullMessage(e));
                }
                if (obj != null) {
                    break;
                }
            }
        }
        return obj;
    }


    /**
     * 请求服务器
     */
    private String postUrl2String(String param, ArrayList<String> exceptionList) {
        // Posts the form parameters as UTF-8 and returns the whole response decoded as UTF-8. It
        // returns an empty string on a non-200 status or any exception, so it never throws and
        // never returns null.
        URL url;
        HttpURLConnection conn = null;
        OutputStreamWriter outputStreamWriter = null;
        InputStream result = null;
        WritableByteChannel writeChannel = null;
        ByteArrayOutputStream byteOut = null;
        ReadableByteChannel readChannel = null;
        String body = "";
        try {
            url = new URL("https://live.polyv.net/api/v2/teacher_login.json");
            conn = (HttpURLConnection) url.openConnection();
            // Each timeout is ten seconds, so one attempt can block for about twenty seconds and
            // three attempts for about a minute.
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();
            // post提交
            outputStreamWriter = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            outputStreamWriter.write(param);
            outputStreamWriter.flush();

            int responseCode = conn.getResponseCode();
            // A non-200 status returns the empty body at once, but the finally block still closes
            // the writer and disconnects.
            if (responseCode != 200) {
                if (exceptionList != null)
                    exceptionList.add("response code error " + responseCode);
                Log.d(TAG, String.valueOf(responseCode));
                return body;
            }
            result = conn.getInputStream();
            readChannel = Channels.newChannel(result);
            byteOut = new ByteArrayOutputStream();
            writeChannel = Channels.newChannel(byteOut);
            // The buffer is flipped before each write so only the bytes just read are copied, then
            // cleared for the next read. The loop ends when the channel reports end of stream.
            ByteBuffer bb = ByteBuffer.allocate(1024);
            while (readChannel.read(bb) != -1) {
                bb.flip();
                writeChannel.write(bb);
                bb.clear();
            }
            bb.clear();
            body = new String(byteOut.toByteArray(), "UTF-8");
            Log.d(TAG, body);
        } catch (Exception e) {
            Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
            if (exceptionList != null)
                exceptionList.add(PolyvRTMPSDKUtil.getExceptionFullMessage(e));
        } finally {
            // Each resource closes inside its own try, so a failure closing one is logged without
            // skipping the others or the disconnect.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (writeChannel != null) {
                try {
                    writeChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (readChannel != null) {
                try {
                    readChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (result != null) {
                try {
                    result.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return body;
    }

    private void callPolyvLoginListenerOnError(int errorType) {
        if (loginRequestListener != null) {
            loginRequestListener.onError(new PolyvRTMPLoginErrorReason(errorType));
        }
    }

    private void callPolyvLoginListenerOnSuccess(PolyvPublishVO publishVO) {
        if (loginRequestListener != null) {
            loginRequestListener.onSuccess(publishVO);
        }
    }

}
