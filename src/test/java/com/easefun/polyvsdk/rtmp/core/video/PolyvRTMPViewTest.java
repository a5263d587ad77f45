/*
 * Drives PolyvRTMPView inside a Robolectric activity that claims to have a camera. It logs in
 * through PolyvRTMPLoginVerifyTest.login, so the view pushes to the channel that login chose.
 * Every listener appends a short tag to events, and tests wait on that list, on RtmpStub.RECEIVED
 * for bytes reaching a stream path, and on StubServers.EVENTS for the order of publish and session
 * notify calls. A test calls setConfiguration and waits for prepared before beginLive or capture,
 * and @After calls destroy after every test.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.waitFor;
import static com.easefun.polyvsdk.rtmp.core.login.PolyvRTMPLoginVerifyTest.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;

import com.easefun.polyvsdk.rtmp.core.login.PolyvRTMPLoginVerify;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnCallbackSessionIdListener;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.RtmpStub;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PolyvRTMPViewTest {
    /**
     * Listeners fire on engine threads, so the list is copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity activity;
    private PolyvRTMPView view;

    @BeforeClass
    public static void servers() throws Exception {
        StubServers.start();
    }

    @Before
    public void attachView() {
        // Both server logs are static and keep entries from earlier tests, so they are emptied
        // before each test.
        StubServers.EVENTS.clear();
        RtmpStub.RECEIVED.clear();
        activity = Robolectric.setupActivity(Activity.class);
        // Claimed so that setConfiguration can open the camera; configurationAndBeginLiveErrors
        // turns it off once to get an error instead.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        view = new PolyvRTMPView(activity);
        view.setOnOpenCameraSuccessListener(() -> events.add("openCamera"));
        view.setOnPreparedListener(() -> events.add("prepared"));
        view.setOnErrorListener(reason -> events.add("error " + reason.getType()));
        view.setOnLivingStartSuccessListener(() -> events.add("living"));
        view.setOnDisconnectionListener(() -> events.add("disconnected"));
        view.setOnPublishFailListener(() -> events.add("publishFail"));
        view.setOnCameraChangeListener(() -> events.add("cameraChange"));
        view.setOnTakePictureListener((Bitmap bitmap) -> events.add("picture " + bitmap.getWidth() + "x" + bitmap.getHeight()));
        view.setOnCallbackSessionIdListener(new IPolyvRTMPOnCallbackSessionIdListener() {
            @Override
            public void onSuccess(String sessionId) {
                events.add("session " + sessionId);
            }

            @Override
            public void onFailure() {
                events.add("sessionFail");
            }
        });
        activity.setContentView(view);
    }

    @After
    public void destroyView() {
        view.destroy();
    }

    private void prepare(int definition, int orientation) throws InterruptedException {
        // prepared is reported after openCamera, as the first test asserts.
        view.setConfiguration(definition, orientation);
        waitFor("prepared", () -> events.contains("prepared"));
    }

    private String sessionId() throws InterruptedException {
        // The wait also accepts sessionFail. The read keeps the part after "session ", which is 8
        // characters, so "session abc" gives "abc".
        waitFor("the session id", () -> events.stream().anyMatch(e -> e.startsWith("session")));
        return events.stream().filter(e -> e.startsWith("session ")).findFirst().get().substring(8);
    }

    private void awaitStream(String path) throws InterruptedException {
        // A stream counts only once its entry exists and its count is above zero, so a stream that
        // has opened but not yet been fed does not end the wait.
        waitFor("stream " + path, () -> RtmpStub.RECEIVED.containsKey(path) && RtmpStub.RECEIVED.get(path).get() > 0);
    }

    @Test
    public void beginLivePushesTheChannelsStreamAndReportsTheSessionId() throws Exception {
        login("100001", "alone-pass");
        prepare(PolyvRTMPDefinition.GAO_QING, PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE);
        assertTrue(events.indexOf("openCamera") < events.indexOf("prepared"));

        View buffering = new View(activity);
        view.setPlayerBufferingIndicator(buffering);
        view.beginLive("100001");
        String sessionId = sessionId();

        awaitStream("live/s100001");
        assertTrue(events.indexOf("living") >= 0);
        // Once live, the buffering indicator set before beginLive has been hidden.
        assertEquals(View.GONE, buffering.getVisibility());
        assertEquals(sessionId, view.getSessionId());
        // With the default strategy the stream is published before the session id is notified.
        // Strategy 2, in the next test, reverses this order.
        assertTrue(StubServers.EVENTS.indexOf("publish live/s100001") < StubServers.EVENTS.indexOf("notify " + sessionId));
    }

    @Test
    public void protectedAndNgbChannelsPushToTheirOwnAddresses() throws Exception {
        prepareAfterLogin("100003", "protected-pass");
        view.beginLive("100003");
        awaitStream("protected/s100003?auth_key=k100003");
        // The view stays prepared after stop, and the next beginLive uses the newest login's
        // publish data. So 100004 goes to its ngb address without a new setConfiguration.
        view.stop();

        login("100004", "ngb-pass");
        view.beginLive("100004");
        awaitStream("ngb/s100004");
    }

    private void prepareAfterLogin(String channelId, String password) throws InterruptedException {
        login(channelId, password);
        prepare(PolyvRTMPDefinition.LIU_CHANGE, PolyvRTMPOrientation.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Test
    public void strategyTwoConfirmsTheSessionBeforePushing() throws Exception {
        prepareAfterLogin("100001", "alone-pass");

        view.beginLive("100001", 2);
        String sessionId = sessionId();

        awaitStream("live/s100001");
        assertTrue(StubServers.EVENTS.indexOf("notify " + sessionId) < StubServers.EVENTS.indexOf("publish live/s100001"));
    }

    @Test
    public void failedSessionNotifyIsNotRetriedInCleartext() throws Exception {
        prepareAfterLogin("100001", "alone-pass");

        // The real appId with a wrong secret makes the session request fail under strategy 2. The
        // server log must then show no cleartext retry.
        view.capture("100001", PolyvRTMPLoginVerify.getPolyvPublishVO().getAppId(), "not-the-secret", 2);
        waitFor("session failure", () -> events.contains("sessionFail"));
        assertFalse(StubServers.EVENTS.contains("cleartext notify"));
    }

    @Test
    public void beginLiveBeforeTheCameraOpensIsReported() throws Exception {
        login("100001", "alone-pass");
        View buffering = new View(activity);
        view.setPlayerBufferingIndicator(buffering);

        // setConfiguration was never called, so the camera is not open; beginLive reports 10011
        // and hides the buffering indicator.
        view.beginLive("100001");
        waitFor("camera error", () -> events.contains("error 10011"));
        assertEquals(View.GONE, buffering.getVisibility());
    }

    @Test
    public void configurationAndBeginLiveErrors() throws Exception {
        // Four failures in a row: no camera feature, then no active network, then an empty channel
        // id, then no publish data. events must equal the four errors exactly and in this order,
        // so none of these calls may report openCamera or prepared.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        view.setConfiguration(PolyvRTMPDefinition.GAO_QING, PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        view.setConfiguration(PolyvRTMPDefinition.GAO_QING, PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE);
        view.beginLive("");
        Field publishVO = PolyvRTMPLoginVerify.class.getDeclaredField("publishVO");
        publishVO.setAccessible(true);
        // Clears the private static publishVO by reflection, as if no login had happened. Renaming
        // that field breaks this line.
        publishVO.set(null, null);
        view.beginLive("100001");

        waitFor("four errors", () -> events.size() >= 4);
        assertEquals(List.of("error 10001", "error 10002", "error 10017", "error 10016"), events);
    }

    @Test
    public void publishFailAndServerCloseAreReported() throws Exception {
        prepareAfterLogin("100006", "offline-pass");
        view.beginLive("100006");
        // Channel 100006's publish is refused and reported through the publish-fail listener.
        waitFor("publish fail", () -> events.contains("publishFail"));

        login("100001", "alone-pass");
        // Logs in to 100001 and starts again on the same prepared view after the failed push.
        view.beginLive("100001");
        awaitStream("live/s100001");
        // Closing the connections from the server side must be reported as a disconnection.
        RtmpStub.closeAll();
        waitFor("disconnection", () -> events.contains("disconnected"));
    }

    @Test
    public void presetsGiveTheirVideoSettings() throws Exception {
        prepareAfterLogin("100001", "alone-pass");

        // LIU_CHANGE in portrait gives 25 fps, 600 kbps and a 360 by 640 frame, with the width as
        // the short side.
        assertEquals(25, view.getVFPS());
        assertEquals(600, view.getVbitrateKBPS());
        assertEquals(360, view.getVWIDTH());
        assertEquals(640, view.getVHEIGHT());
        assertEquals(1000, PolyvRTMPDefinitionVO.getPolyvDefinitionVO(PolyvRTMPDefinition.GAO_QING).getvBitRate());
        PolyvRTMPDefinitionVO chaoQing = PolyvRTMPDefinitionVO.getPolyvDefinitionVO(PolyvRTMPDefinition.CHAO_QING);
        assertEquals(1500, chaoQing.getvBitRate());
        assertEquals(1300, chaoQing.getvMinBitRate());
        assertEquals(1800, chaoQing.getvMaxBitRate());
        assertEquals(1280, chaoQing.getvResolution().getWidth());

        login("100002", "topclass-pass");
        // The CHAO_QING preset follows the logged-in channel: its bitrate is 1500 after 100001's
        // login and 1000 after 100002's.
        assertEquals(1000, PolyvRTMPDefinitionVO.getPolyvDefinitionVO(PolyvRTMPDefinition.CHAO_QING).getvBitRate());
    }

    @Test
    public void cameraControls() throws Exception {
        // Set before prepare, so the camera that opens first is not the back one; switchCamera
        // then moves to the back camera.
        view.setDefaultCamera(false);
        prepare(PolyvRTMPDefinition.GAO_QING, PolyvRTMPOrientation.SCREEN_ORIENTATION_LANDSCAPE);
        assertFalse(view.isBackCamera());

        view.switchCamera();
        waitFor("camera change", () -> events.contains("cameraChange"));
        assertTrue(view.isBackCamera());

        view.takePicture();
        // With GAO_QING in landscape the picture comes back as 960 by 540.
        waitFor("picture", () -> events.contains("picture 960x540"));
        view.mute(true);
        assertTrue(view.isMute());
    }
}
