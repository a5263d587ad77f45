/*
 * Public entry point for login. verify and reverify each start a new thread running a
 * PolyvRTMPLoginRequest, and relay its outcome to the caller's listener through a static Handler.
 * A successful login stores the returned PolyvPublishVO and its publish name in static fields read
 * by the getters. Those getters therefore return null until a login succeeds, and afterwards
 * reflect the most recent success. When given a Context, verify also keeps the credentials in
 * SharedPreferences so reverify can replay them.
 */
package com.easefun.polyvsdk.rtmp.core.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.easefun.polyvrtmp.PublishClient;
import com.easefun.polyvsdk.rtmp.core.vo.PolyvPublishVO;

/**
 * 请求连接服务器
 *
 */
public class PolyvRTMPLoginVerify {
    private static final String TAG = PolyvRTMPLoginVerify.class.getSimpleName();
    private static final String CHANNEL_ID_KEY = "channel_id_key";
    private static final String PASSWORD_KEY = "password_key";
    private static final String LOGIN_ACCOUNT = "login_account_id";
    /**
     * Shared across all calls and overwritten by each successful login on the worker thread,
     * before the listener callback is posted.
     */
    private static String publishName;
    private static PolyvPublishVO publishVO;
    /**
     * 转播分线程回调结果Handle
     */
    private static Handler handler = new Handler();

    /***
     * publishClient已被隐藏，请使用另一个静态方法getPublishName()获取推流名称
     * @return PublishClient
     */
    @Deprecated
    public static PublishClient getClient() {
        return null;
    }

    /**
     * 获取推流ID
     * @return
     */
    public static String getPublishName() {
        return publishName;
    }

    /**
     * 获取一系列推流相关资料
     * <p>调用此方法前应先调用{@link #verify(String,String,IPolyvRTMPLoginListener)}方法，否则一直返回null
     */
    public static PolyvPublishVO getPolyvPublishVO() {
        return publishVO;
    }

    /**
     * 验证直播账号密码
     * @param accountId 频道号
     * @param password 密码
     * @param polyvLoginListener 登录监听
     */
    public static void verify(String accountId, String password, IPolyvRTMPLoginListener polyvLoginListener) {
        verify(accountId, password, polyvLoginListener, null );
    }

    /**
     * 验证直播账号密码
     * @param channelId 频道号
     * @param password 密码
     * @param polyvLoginListener 登录监听
     * @param context 上下文，不为空时使用SharedPreferences缓存账号与密码，
     *                调用{@link #reverify(IPolyvRTMPLoginListener,Context)}方法可使用上次登录成功的账号重新登录
     *                若不需要重新登录传null即可
     */
    public static void verify(final String channelId, final String password, final IPolyvRTMPLoginListener polyvLoginListener,final Context context) {
        // Saved credentials are removed before every attempt and written back only on success.
        // After a failed verify, reverify finds no channel id and reports type 5.
        if (context!=null) {//清除账号信息
            SharedPreferences sharedPreferences = context.getSharedPreferences(LOGIN_ACCOUNT, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(CHANNEL_ID_KEY );
            editor.remove(PASSWORD_KEY);
            editor.apply();
        }
        Thread thread = new Thread(new PolyvRTMPLoginRequest(channelId, password, new IPolyvRTMPLoginRequestListener() {

            @Override
            public void onError(final PolyvRTMPLoginErrorReason errorReason) {
                callPolyvLoginListenerOnError(polyvLoginListener, errorReason);
            }

            @Override
            public void onSuccess(PolyvPublishVO publishVO) {
                if (context != null) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences(LOGIN_ACCOUNT, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(CHANNEL_ID_KEY , channelId);
                    editor.putString(PASSWORD_KEY, password);
                    editor.apply();
                }
                PolyvRTMPLoginVerify.publishVO = publishVO;
                publishName = publishVO.getPublishName();
                // The listener receives only getInfoArr(); the full object is available from
                // getPolyvPublishVO once this assignment has run.
                callPolyvLoginListenerOnSuccess(polyvLoginListener, publishVO.getInfoArr());
            }

        }));
        thread.start();
    }

    /**
     * 用上次成功登录的账号重新登录
     * @param polyvLoginListener 登录监听
     * @param context 上下文
     */
    public static void reverify(final IPolyvRTMPLoginListener polyvLoginListener,Context context){
        // A null context or a missing stored channel id reports type 5, and an empty stored
        // password reports type 6, matching the checks PolyvRTMPLoginRequest makes. These errors
        // also go through the handler, so the listener is never called synchronously from
        // reverify.
        if (context == null ) {
            callPolyvLoginListenerOnError(polyvLoginListener, new PolyvRTMPLoginErrorReason(5));
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(LOGIN_ACCOUNT, Context.MODE_PRIVATE);
            final String channelId = sharedPreferences.getString(CHANNEL_ID_KEY  ,"");
            final String password = sharedPreferences.getString(PASSWORD_KEY,"");
            if (TextUtils.isEmpty(channelId)) {
                callPolyvLoginListenerOnError(polyvLoginListener, new PolyvRTMPLoginErrorReason(5));
            } else if (TextUtils.isEmpty(password)) {
                callPolyvLoginListenerOnError(polyvLoginListener, new PolyvRTMPLoginErrorReason(6));
            } else {
                Thread thread = new Thread(new PolyvRTMPLoginRequest(channelId, password, new IPolyvRTMPLoginRequestListener() {

                    @Override
                    public void onError(PolyvRTMPLoginErrorReason errorReason) {
                        callPolyvLoginListenerOnError(polyvLoginListener, errorReason);
                    }

                    @Override
                    public void onSuccess(PolyvPublishVO publishVO) {
                        // Unlike verify, a successful reverify does not rewrite the stored
                        // credentials; they stay as the last successful verify saved them.
                        PolyvRTMPLoginVerify.publishVO = publishVO;
                        publishName = publishVO.getPublishName();
                        callPolyvLoginListenerOnSuccess(polyvLoginListener, publishVO.getInfoArr());
                    }

                }));
                thread.start();
            }
        }
    }

    /**
     * 分线程中回调请求结果
     */
    private static void callPolyvLoginListenerOnError(final IPolyvRTMPLoginListener polyvLoginListener ,final PolyvRTMPLoginErrorReason errorReason) {
        // Posting moves the callback off the request thread onto the handler's thread, and nothing
        // is posted when the listener is null.
        if (polyvLoginListener != null) {
            handler.post(new Runnable() {

                public void run() {
                    if (polyvLoginListener != null) {
                        polyvLoginListener.onError(errorReason);
                    }
                }
            });
        }
    }

    private static void callPolyvLoginListenerOnSuccess(final IPolyvRTMPLoginListener polyvLoginListener, final String[] preview_nickname_avatar) {
        if (polyvLoginListener != null) {
            handler.post(new Runnable() {

                public void run() {
                    if (polyvLoginListener != null) {
                        polyvLoginListener.onSuccess(preview_nickname_avatar);
                    }
                }
            });
        }
    }
}
