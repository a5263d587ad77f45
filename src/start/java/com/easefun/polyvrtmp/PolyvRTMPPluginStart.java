/*
 * Drives PolyvRTMPPlugin end to end under Robolectric. hostPlugin gives a bare host activity a
 * camera and an initialized plug-in, and start calls loginChannel as JavaScript would, then reads
 * the first PluginResult. On success it replays the started intent into PolyvSettingActivity,
 * presses 开始直播, follows the status line and waits for the chat login. It then sends a message and
 * saves a PNG of the screen. Every wait pumps the main looper before checking, and every view
 * lookup searches the window's tree.
 */
package com.easefun.polyvrtmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easefun.polyvrtmp.activity.PolyvSettingActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.server.StubServers;

/**
 * The start: the plug-in in its Cordova host under Robolectric, with the stand-in servers up and a
 * device that has a camera. It plays the JavaScript caller: loginChannel with -DchannelId and
 * -Dpassword (default: the stand-in's plain channel), then on success the screen the plug-in opened.
 */
@RunWith(RobolectricTestRunner.class)
public class PolyvRTMPPluginStart {

    /** What Cordova's bridge would hand back to JavaScript. */
    public static class RecordingCallbackContext extends CallbackContext {
        /**
         * Copy-on-write because results may be added from a background thread while the waiting
         * thread reads isEmpty and get.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public RecordingCallbackContext(String callbackId) {
            // No web view is passed; sendPluginResult is overridden without calling super, so
            // results are only recorded here.
            super(callbackId, null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }
    }

    /** A host activity on a device with a camera, the stand-in servers up, and the plug-in initialized by Cordova. */
    public static PolyvRTMPPlugin hostPlugin(Activity host) throws Exception {
        StubServers.start();
        // Declares a camera on the shadowed package manager, so any camera-feature check the
        // plug-in makes finds one.
        shadowOf(host.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        PolyvRTMPPlugin plugin = new PolyvRTMPPlugin();
        // Runs Cordova's own plug-in initialization with no web view and default preferences.
        plugin.privateInitialize("PolyvRTMPPlugin", new CordovaInterfaceImpl(host), null, new CordovaPreferences());
        return plugin;
    }

    /**
     * Polls every 20 ms for up to 20 s, then throws AssertionError naming what was awaited.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            // Draining the main looper first runs posted work such as runOnUiThread updates, which
            // the condition could not see otherwise.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first and pre-order, checking the root itself first; returns the first match, or null
     * when none matches.
     */
    public static <T extends View> T find(View root, Class<T> type, Predicate<T> matches) {
        if (type.isInstance(root) && matches.test(type.cast(root))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Button button(Activity activity, String text) {
        // contentEquals because getText returns a CharSequence, not necessarily a String.
        return find(activity.getWindow().getDecorView(), Button.class, b -> text.contentEquals(b.getText()));
    }

    /** The screen's status line. */
    public static TextView statusView(Activity activity) {
        // Matched by hint, not text, because the text changes with every status; String.valueOf
        // turns a missing hint into "null", which never matches.
        return find(activity.getWindow().getDecorView(), TextView.class, t -> "直播状态".contentEquals(String.valueOf(t.getHint())));
    }

    public static List<String> listed(Activity activity) {
        // The first ListView in the tree, which on the setting screen is the chat list.
        ListView list = find(activity.getWindow().getDecorView(), ListView.class, l -> true);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    @Test
    public void start() throws Exception {
        // Overridable with -D system properties; otherwise the defaults are used.
        String channelId = System.getProperty("channelId", "100001");
        String password = System.getProperty("password", "alone-pass");
        Activity host = Robolectric.setupActivity(Activity.class);
        PolyvRTMPPlugin plugin = hostPlugin(host);
        RecordingCallbackContext callback = new RecordingCallbackContext("PolyvRTMPPlugin1");
        // The arguments travel as a JSON array string, as from the bridge; the returned boolean
        // only says whether the action was accepted.
        boolean handled = plugin.execute("loginChannel", new JSONArray().put(channelId).put(password).toString(), callback);
        System.out.println("execute(loginChannel, [" + channelId + ", ***]) returned " + handled);
        // The plug-in answers asynchronously, so the first result may come after execute returns.
        waitFor("the plug-in's answer", () -> !callback.results.isEmpty());
        PluginResult result = callback.results.get(0);
        // getStatus returns the status as an int, so it is compared with the ordinal of OK.
        boolean success = result.getStatus() == PluginResult.Status.OK.ordinal();
        System.out.println((success ? "success " : "error ") + result.getMessage());
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // A login error only prints the result and ends the run without failing it.
        if (!success) {
            return;
        }

        // The intent the plug-in started on the host carries the extras that
        // PolyvSettingActivity.onCreate reads.
        Intent intent = shadowOf(host).getNextStartedActivity();
        System.out.println("started " + intent.getComponent().getClassName() + " channelId=" + intent.getStringExtra("channelId")
                + " title=" + intent.getStringExtra("title") + " avatarUrl=" + intent.getStringExtra("avatarUrl"));
        // setup runs create, start and resume, so onCreate has built the views and begun the chat
        // login.
        ActivityController<PolyvSettingActivity> controller = Robolectric.buildActivity(PolyvSettingActivity.class, intent).setup();
        PolyvSettingActivity screen = controller.get();
        TextView status = statusView(screen);
        // The first press finds the view unprepared, so it calls setConfiguration; the prepared
        // callback then calls beginLive.
        button(screen, "开始直播").performClick();
        System.out.println("pressed 开始直播");
        // One-element array so the lambda can keep the last status seen and print only changes.
        String[] last = {""};
        waitFor("the session id", () -> {
            String now = status.getText().toString();
            if (!now.equals(last[0])) {
                System.out.println("status: " + now);
                last[0] = now;
            }
            // Stops on any session line (both outcomes contain 场次) or on any text showLiveEnded
            // writes.
            return now.contains("场次") || now.contains("出错") || now.contains("断开") || now.contains("推流失败");
        });
        // Waits for a chat-room status line containing 登录成功, since sending before login may fail.
        waitFor("the chat login", () -> listed(screen).stream().anyMatch(s -> s.contains("登录成功")));
        // The chat input is the only EditText on the screen.
        find(screen.getWindow().getDecorView(), EditText.class, e -> true).setText("大家好");
        button(screen, "发送").performClick();
        // A successful send adds "我：大家好" during the click itself, so this wait also covers a send
        // that returned false and only showed a toast.
        waitFor("the message listed", () -> listed(screen).contains("我：大家好"));
        for (String item : listed(screen)) {
            System.out.println("listed: " + item);
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory.
        File png = new File("target/polyv-setting-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + png.getPath());
        // Destroying the activity runs onDestroy, which releases the publishing view and
        // disconnects the chat.
        controller.pause().stop().destroy();
    }
}
