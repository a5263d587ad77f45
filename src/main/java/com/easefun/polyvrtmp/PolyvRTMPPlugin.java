/*
 * Exposes a single Cordova action, "loginChannel", that checks a channel ID and password through
 * the SDK's login verifier and then opens the settings screen. Input checks fail fast with error
 * codes -1 and -2. Verification is asynchronous, and its listener reports back through the same
 * CallbackContext. On success the listener configures chat with the app credentials the verifier
 * now holds and starts the settings activity with the channel details. On failure it shows a toast
 * and reports -3.
 */
package com.easefun.polyvrtmp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.easefun.polyvrtmp.activity.PolyvSettingActivity;
import com.easefun.polyvrtmp.util.PolyvScreenUtils;
import com.easefun.polyvsdk.rtmp.chat.PolyvChatManager;
import com.easefun.polyvsdk.rtmp.core.login.IPolyvRTMPLoginListener;
import com.easefun.polyvsdk.rtmp.core.login.PolyvRTMPLoginErrorReason;
import com.easefun.polyvsdk.rtmp.core.login.PolyvRTMPLoginVerify;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PolyvRTMPPlugin extends CordovaPlugin {

    @Override
    protected void pluginInitialize() {
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only this action is handled; any other action name skips every branch and returns false.
        if (action.equals("loginChannel")) {
            String channelId = args.optString(0, "");
            String password;
            // A missing argument counts as empty because optString falls back to "". For example,
            // ["", "pw"] yields error -1 without reading the password.
            if (TextUtils.isEmpty(channelId)) {
                callbackContext.error(-1);
            } else {
                password = args.optString(1, "");
                if (TextUtils.isEmpty(password)) {
                    callbackContext.error(-2);
                } else {
                    this.loginChannel(channelId, password, callbackContext);
                    // True is returned only once verification has started; the result arrives
                    // later through callbackContext.
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized void loginChannel(final String channelId, final String password, final CallbackContext callbackContext) {
        final Activity activity = this.cordova.getActivity();
        final Context context = this.cordova.getActivity().getApplicationContext();
        PolyvRTMPLoginVerify.verify(channelId, password, new IPolyvRTMPLoginListener() {
            public void onSuccess(String[] preview_nickname_avatar) {
                // The decor change is posted to the UI thread because view changes must run there;
                // the remaining steps run on the listener's own thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        PolyvScreenUtils.setDecorVisible(activity);
                    }
                });
                // The app ID and secret are read from the publish data the verifier keeps after a
                // successful login.
                PolyvChatManager.initConfig(PolyvRTMPLoginVerify.getPolyvPublishVO().getAppId(), PolyvRTMPLoginVerify.getPolyvPublishVO().getAppSecret());
                Intent intent = new Intent(context, PolyvSettingActivity.class);
                intent.putExtra("channelId", channelId);
                // Index 1 supplies the title and index 2 the avatar URL, so the array needs at
                // least three entries; index 0 is not used here.
                intent.putExtra("title", preview_nickname_avatar[1]);
                intent.putExtra("avatarUrl", preview_nickname_avatar[2]);
                activity.startActivity(intent);
                callbackContext.success(0);
            }

            public void onError(PolyvRTMPLoginErrorReason errorReason) {
                // Types without a case here, such as 7, show no toast but still fall through to
                // the -3 error below.
                switch (errorReason.getType()) {
                    case 1:
                        Toast.makeText(context, "服务返回状态为空", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(context, errorReason.getMsg(), Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(context, "无法连接网络", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(context, "数据错误", Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        Toast.makeText(context, "请输入直播频道ID", Toast.LENGTH_SHORT).show();
                        break;
                    case 6:
                        Toast.makeText(context, "请输入直播密码", Toast.LENGTH_SHORT).show();
                        break;
                    case 8:
                        Toast.makeText(context, "登陆失败", Toast.LENGTH_SHORT).show();
                        break;
                    case 9:
                        Toast.makeText(context, "请使用普通直播场景频道登录", Toast.LENGTH_SHORT).show();
                }

                // Every verification failure reaches JavaScript as -3, whatever its type, so the
                // specific reason is visible only in the toast.
                callbackContext.error(-3);
            }
        }, context);
    }

}
