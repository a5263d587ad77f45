/*
 * Checks PolyvRTMPLoginVerify against the login answers that StubServers serves. On success the
 * listener gets the preview URL, nickname and avatar; on refusal it gets a typed reason. The
 * publish name and PolyvPublishVO of the last successful login stay readable through static
 * getters. LoginResult and login are public static so that PolyvRTMPViewTest can log in the same
 * way.
 */
package com.easefun.polyvsdk.rtmp.core.login;

import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.easefun.polyvsdk.rtmp.core.vo.PolyvPublishVO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PolyvRTMPLoginVerifyTest {

    /** What the login listener was given. */
    public static class LoginResult implements IPolyvRTMPLoginListener {
        /**
         * Volatile because the listener is called on another thread while waitFor reads these
         * fields on the test thread.
         */
        public volatile String[] info;
        public volatile PolyvRTMPLoginErrorReason error;

        @Override
        public void onSuccess(String[] preview_nickname_avatar) {
            info = preview_nickname_avatar;
        }

        @Override
        public void onError(PolyvRTMPLoginErrorReason errorReason) {
            error = errorReason;
        }

        /**
         * Returns this so the call can be chained with reading info or error. Both stay null until
         * an answer arrives.
         */
        public LoginResult await() throws InterruptedException {
            waitFor("the login", () -> info != null || error != null);
            return this;
        }
    }

    @BeforeClass
    public static void servers() throws Exception {
        StubServers.start();
    }

    /** Logs in without a context, as the plug-in's callers without relogin do. */
    public static LoginResult login(String channelId, String password) throws InterruptedException {
        LoginResult result = new LoginResult();
        PolyvRTMPLoginVerify.verify(channelId, password, result);
        return result.await();
    }

    private static int errorOf(String channelId, String password) throws InterruptedException {
        // Used only for logins that are refused, where error is set.
        return login(channelId, password).error.getType();
    }

    @Test
    public void verifyGivesPreviewNicknameAvatarAndKeepsThePublishData() throws Exception {
        LoginResult result = login("100001", "alone-pass");

        assertArrayEquals(new String[]{"http://img.example/preview/100001.jpg", "主播一号", "http://img.example/avatar/100001.png"}, result.info);
        // The publish name is s plus the channel id, and verify keeps it for later pushes.
        assertEquals("s100001", PolyvRTMPLoginVerify.getPublishName());
        PolyvPublishVO publishVO = PolyvRTMPLoginVerify.getPolyvPublishVO();
        assertEquals("rtmp://localhost:1935/live/", publishVO.getUrl());
        assertEquals("app100001", publishVO.getAppId());
        assertEquals("secret100001", publishVO.getAppSecret());
        assertEquals("1500", publishVO.getMaxRate());
        assertFalse(publishVO.isNgbEnabled());
        assertFalse(publishVO.isUrlProtected());
    }

    @Test
    public void refusedLoginsGiveTheirReason() throws Exception {
        LoginResult wrongPassword = login("100001", "wrong");
        assertEquals(2, wrongPassword.error.getType());
        assertEquals("密码错误", wrongPassword.error.getMsg());
        // Besides a wrong password (type 2, with the server's message), channel 100005 is refused
        // with 9. An empty channel id gives 5 and an empty password gives 6.
        assertEquals(9, errorOf("100005", "ppt-pass"));
        assertEquals(5, errorOf("", "alone-pass"));
        assertEquals(6, errorOf("100001", ""));
    }

    @Test
    public void ngbProtectedAndTopclassAnswersAreParsed() throws Exception {
        login("100004", "ngb-pass");
        // getPolyvPublishVO always reflects the latest login, so it is read right after each one.
        // The protected channel keeps its auth key apart from the URL, in getSuffix.
        PolyvPublishVO ngb = PolyvRTMPLoginVerify.getPolyvPublishVO();
        assertTrue(ngb.isNgbEnabled());
        assertEquals("rtmp://localhost:1935/ngb/", ngb.getUrl());

        login("100003", "protected-pass");
        PolyvPublishVO protectedUrl = PolyvRTMPLoginVerify.getPolyvPublishVO();
        assertTrue(protectedUrl.isUrlProtected());
        assertEquals("rtmp://localhost:1935/protected/", protectedUrl.getUrl());
        assertEquals("?auth_key=k100003", protectedUrl.getSuffix());

        assertEquals("三分屏讲师", login("100002", "topclass-pass").info[1]);
    }

    @Test
    public void reverifyLogsInAgainWithTheAccountSavedByVerify() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoginResult nothingSaved = new LoginResult();
        // With nothing saved, reverify answers type 5, the same as an empty channel id.
        PolyvRTMPLoginVerify.reverify(nothingSaved, context);
        assertEquals(5, nothingSaved.await().error.getType());

        LoginResult saved = new LoginResult();
        PolyvRTMPLoginVerify.verify("100003", "protected-pass", saved, context);
        saved.await();
        // A login without a context does not replace the saved account, so reverify still logs
        // into 100003 and restores its publish name.
        login("100001", "alone-pass");
        LoginResult again = new LoginResult();
        PolyvRTMPLoginVerify.reverify(again, context);

        assertEquals("防盗链频道", again.await().info[1]);
        assertEquals("s100003", PolyvRTMPLoginVerify.getPublishName());
    }
}
