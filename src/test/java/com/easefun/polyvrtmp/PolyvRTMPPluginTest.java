/*
 * Drives the Cordova plug-in the way a host app would. Each test hosts a PolyvRTMPPlugin in a bare
 * Robolectric activity, calls execute and waits for the answer that RecordingCallbackContext
 * records. A successful loginChannel starts PolyvSettingActivity, and the test passes that exact
 * Intent to Robolectric.buildActivity, so the setting screen runs with the extras the plug-in
 * produced. Screens are read through the button, find, listed and statusView helpers. Effects on
 * the servers are read from RtmpStub and from a ChatPeer that joins the same chat room.
 */
package com.easefun.polyvrtmp;

import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.button;
import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.find;
import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.hostPlugin;
import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.listed;
import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.statusView;
import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.easefun.polyvrtmp.PolyvRTMPPluginStart.RecordingCallbackContext;
import com.easefun.polyvrtmp.activity.PolyvSettingActivity;
import com.easefun.polyvsdk.rtmp.chat.ChatPeer;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.RtmpStub;

@RunWith(RobolectricTestRunner.class)
public class PolyvRTMPPluginTest {
    private Activity host;
    private PolyvRTMPPlugin plugin;

    @Before
    public void initializeInHost() throws Exception {
        host = Robolectric.setupActivity(Activity.class);
        // hostPlugin binds the plug-in to this activity, so any activity the plug-in starts shows
        // up on host's shadow.
        plugin = hostPlugin(host);
    }

    /** loginChannel as Cordova's PluginManager calls it, with the raw JSON arguments. */
    private RecordingCallbackContext loginChannel(String channelId, String password, boolean handled) throws Exception {
        RecordingCallbackContext callback = new RecordingCallbackContext("PolyvRTMPPlugin1");
        // handled is what execute returns. Missing arguments make it return false, yet an error
        // result is still sent to the callback.
        assertEquals(handled, plugin.execute("loginChannel", new JSONArray().put(channelId).put(password).toString(), callback));
        // The answer can arrive from another thread after execute returns, so the test waits
        // rather than reading results at once.
        waitFor("the plug-in's answer", () -> !callback.results.isEmpty());
        return callback;
    }

    private static void assertResult(PluginResult.Status status, String message, RecordingCallbackContext callback) {
        // getStatus returns the status as an int, so the expected enum is compared by its ordinal.
        assertEquals(status.ordinal(), callback.results.get(0).getStatus());
        assertEquals(message, callback.results.get(0).getMessage());
    }

    private Intent loggedIn(String channelId, String password) throws Exception {
        RecordingCallbackContext callback = loginChannel(channelId, password, true);
        assertResult(PluginResult.Status.OK, "0", callback);
        // getNextStartedActivity also removes the Intent from the shadow's queue, so each login's
        // Intent can be taken only once; it is null when nothing was started.
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void loginChannelOpensTheSettingScreen() throws Exception {
        Intent intent = loggedIn("100001", "alone-pass");

        assertEquals(PolyvSettingActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("100001", intent.getStringExtra("channelId"));
        assertEquals("主播一号", intent.getStringExtra("title"));
        assertEquals("http://img.example/avatar/100001.png", intent.getStringExtra("avatarUrl"));
    }

    @Test
    public void missingArgumentsAndRefusedLoginAreErrors() throws Exception {
        assertResult(PluginResult.Status.ERROR, "-1", loginChannel("", "alone-pass", false));
        assertResult(PluginResult.Status.ERROR, "-2", loginChannel("100001", "", false));
        // For a wrong password, execute handles the call (true), answers -3 and shows the reason
        // as a toast. A missing channel id or password gives -1 or -2 without the call being
        // handled.
        assertResult(PluginResult.Status.ERROR, "-3", loginChannel("100001", "wrong", true));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void settingScreenGoesLiveAndChats() throws Exception {
        // RECEIVED is static and still holds streams from earlier tests, so it is emptied before
        // the first push is awaited.
        RtmpStub.RECEIVED.clear();
        ActivityController<PolyvSettingActivity> controller = Robolectric.buildActivity(PolyvSettingActivity.class, loggedIn("100001", "alone-pass")).setup();
        PolyvSettingActivity screen = controller.get();
        // The viewer joins room 100001 before going live, so it is already in the room when the
        // message is sent.
        ChatPeer viewer = new ChatPeer("100001", "viewer", "观众");

        button(screen, "开始直播").performClick();
        waitFor("the stream", () -> RtmpStub.RECEIVED.containsKey("live/s100001"));
        waitFor("the chat login", () -> listed(screen).contains("聊天室：登录成功"));
        // The predicate accepts any EditText, so the text goes into the first one found in the
        // view tree.
        find(screen.getWindow().getDecorView(), EditText.class, e -> true).setText("大家好");
        button(screen, "发送").performClick();

        waitFor("the message in the room", () -> viewer.has("SPEAK", "大家好"));
        assertTrue(listed(screen).contains("我：大家好"));
        viewer.close();

        waitFor("the session id", () -> status(screen).contains("场次"));
        // Emptied again so that the second wait below needs a new publish, not the key left by the
        // first stream.
        RtmpStub.RECEIVED.clear();
        RtmpStub.closeAll();
        waitFor("the live ended", () -> status(screen).contains("直播已断开") && button(screen, "开始直播").isEnabled());
        button(screen, "开始直播").performClick();
        // Checked right after the click: the button is disabled at once, before the new push has
        // started.
        assertFalse(button(screen, "开始直播").isEnabled());
        waitFor("the stream again", () -> RtmpStub.RECEIVED.containsKey("live/s100001"));
        // Tears the screen down through its whole lifecycle before the next test.
        controller.pause().stop().destroy();
    }

    @Test
    public void failedPushIsShownAndStartCanBePressedAgain() throws Exception {
        // Channel 100006's publish is refused, so the screen must show 推流失败 and enable the start
        // button again.
        ActivityController<PolyvSettingActivity> controller = Robolectric.buildActivity(PolyvSettingActivity.class, loggedIn("100006", "offline-pass")).setup();
        PolyvSettingActivity screen = controller.get();

        button(screen, "开始直播").performClick();
        waitFor("the publish failure", () -> status(screen).equals("推流失败"));
        assertTrue(button(screen, "开始直播").isEnabled());
        controller.pause().stop().destroy();
    }

    private static String status(PolyvSettingActivity screen) {
        return statusView(screen).getText().toString();
    }
}
