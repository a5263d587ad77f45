/*
 * Exercises PolyvChatManager against the chat and HTTP servers that StubServers starts once per
 * class. A listener records every connect status as NAME:describe and every chat message, and the
 * tests wait on these two lists. ChatPeer acts as a room admin whose LOGIN, SPEAK, KICK, SHIELD,
 * CLOSEROOM and GONGGAO messages reach the manager. Each test gets a fresh manager, and @After
 * disconnects it and the admin, so no socket or heartbeat carries over to the next test.
 */
package com.easefun.polyvsdk.rtmp.chat;

import static com.easefun.polyvrtmp.PolyvRTMPPluginStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.ChatStub;
import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PolyvChatManagerTest {
    private static final String ROOM = "100001";

    /** Each status as NAME:describe, read when it was reported. */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * Listener callbacks arrive on the manager's threads, so both lists are copy-on-write.
     */
    private final List<PolyvChatMessage> received = new CopyOnWriteArrayList<>();
    private final PolyvChatManager manager = new PolyvChatManager();
    private ChatPeer admin;

    @BeforeClass
    public static void servers() throws Exception {
        StubServers.start();
    }

    @Before
    public void listen() {
        // initConfig is static. Setting it before every test undoes the null and wrong-secret
        // configs that the tests below install.
        PolyvChatManager.initConfig("app100001", "secret100001");
        manager.setOnChatManagerListener(new PolyvChatManager.ChatManagerListener() {
            @Override
            public void connectStatus(PolyvChatManager.ConnectStatus connectStatus) {
                statuses.add(connectStatus.name() + ":" + connectStatus.getDescribe());
            }

            @Override
            public void receiveChatMessage(PolyvChatMessage chatMessage) {
                received.add(chatMessage);
            }
        });
    }

    @After
    public void leave() {
        manager.disconnect();
        if (admin != null) {
            admin.close();
        }
    }

    private void loggedIn() throws InterruptedException {
        // The three-argument login takes no image URL; the four-argument form checks the one it is
        // given.
        manager.login("u1", ROOM, "学员一");
        waitFor("LOGINSUCCESS", () -> statuses.contains("LOGINSUCCESS:登录成功"));
    }

    private void loginWithAdmin() throws Exception {
        loggedIn();
        admin = new ChatPeer(ROOM, "admin", "管理员");
        // The manager reports the admin's arrival as a LOGIN message with chat type 2. That proves
        // the admin is in the room before anything is sent.
        waitFor("the admin's LOGIN notice", () -> received("LOGIN", 2));
    }

    private boolean received(String event, int chatType) {
        for (PolyvChatMessage message : received) {
            if (event.equals(message.getEvent()) && message.getChatType() == chatType) {
                return true;
            }
        }
        return false;
    }

    private void adminSends(String event, JSONObject fields) throws Exception {
        int before = received.size();
        // roomId is added to the caller's fields. The wait ends on any new message, not
        // necessarily the one sent, so it relies on the manager forwarding each of these events.
        admin.send(event, fields.put("roomId", ROOM));
        waitFor(event, () -> received.size() > before);
    }

    @Test
    public void loggedInUserExchangesMessagesWithTheRoom() throws Exception {
        loginWithAdmin();

        assertTrue(manager.sendChatMsg(new PolyvChatMessage("你好")));
        waitFor("the message at the other user", () -> admin.has("SPEAK", "你好"));
        admin.send("SPEAK", new JSONObject().put("values", new JSONArray().put("欢迎")).put("roomId", ROOM));
        waitFor("the other user's message", () -> received("SPEAK", 1));

        // Exactly one SPEAK arrives: the manager's own 你好 is not handed back to its listener. Only
        // the admin's 欢迎 comes through, carrying the nick from the admin's LOGIN.
        assertEquals(1, received.stream().filter(m -> "SPEAK".equals(m.getEvent())).count());
        PolyvChatMessage message = received.stream().filter(m -> "SPEAK".equals(m.getEvent())).findFirst().get();
        assertEquals("欢迎", message.getValues()[0]);
        assertEquals("管理员", message.getNick());
    }

    @Test
    public void kickOrShieldStopsSendingOnlyForTheNamedUser() throws Exception {
        loginWithAdmin();

        // A KICK for u2 leaves u1 free to send; only a SHIELD naming u1 makes sendChatMsg return
        // false.
        adminSends("KICK", new JSONObject().put("user", new JSONObject().put("userId", "u2")));
        assertTrue(manager.sendChatMsg(new PolyvChatMessage("还能说话")));
        adminSends("SHIELD", new JSONObject().put("user", new JSONObject().put("userId", "u1")));
        assertTrue(received("SHIELD", 2));
        assertFalse(manager.sendChatMsg(new PolyvChatMessage("被禁言")));
    }

    @Test
    public void closeRoomStopsSendingAndOpeningAllowsItAgain() throws Exception {
        loginWithAdmin();

        // closed true makes sendChatMsg return false until a later CLOSEROOM with closed false
        // arrives.
        adminSends("CLOSEROOM", new JSONObject().put("value", new JSONObject().put("closed", true)));
        assertFalse(manager.sendChatMsg(new PolyvChatMessage("关闭了")));
        adminSends("CLOSEROOM", new JSONObject().put("value", new JSONObject().put("closed", false)));
        assertTrue(manager.sendChatMsg(new PolyvChatMessage("打开了")));
        adminSends("GONGGAO", new JSONObject().put("values", new JSONArray().put("公告")));
        assertTrue(received("GONGGAO", 2));
    }

    @Test
    public void invalidParametersAndConfigurationDisconnect() throws Exception {
        manager.login("", ROOM, "学员一", "http://img.example/a.png");
        manager.login("u1", ROOM, "学员一", "not a url");
        PolyvChatManager.initConfig(null, null);
        manager.login("u1", ROOM, "学员一");
        // Parameter checks fail with DISCONNECT before LOGINING is reported, while the missing
        // appId or appSecret is found only after LOGINING. That is why three logins give four
        // statuses.
        waitFor("the missing config", () -> statuses.size() >= 4);

        assertEquals("DISCONNECT:invalid parameter userId is empty", statuses.get(0));
        assertEquals("DISCONNECT:invalid parameter imageUrl is not a url", statuses.get(1));
        assertEquals("LOGINING:登录中", statuses.get(2));
        assertEquals("DISCONNECT:appId or appSecret is empty", statuses.get(3));
    }

    @Test
    public void refusedTokenDisconnectsWithTheResponseCode() throws Exception {
        PolyvChatManager.initConfig("app100001", "wrong-secret");
        manager.login("u1", ROOM, "学员一");

        // The token request is refused for the wrong secret, and the HTTP code appears in the
        // DISCONNECT text.
        waitFor("the refused token", () -> statuses.contains("DISCONNECT:response code is 403"));
    }

    @Test
    public void heartbeatRunsWhileLoggedInAndStopsOnDisconnect() throws Exception {
        StubServers.BEATS.clear();
        loggedIn();
        waitFor("the first heartbeat", () -> !StubServers.BEATS.isEmpty());
        manager.disconnect();
        // The number of heartbeats summed over all keys at the moment of disconnect.
        int beats = StubServers.BEATS.values().stream().mapToInt(Integer::intValue).sum();

        // If a heartbeat outlived disconnect, any beat sent within these 11 s would raise the sum.
        // A timer whose period is longer than 11 s would go unnoticed.
        Thread.sleep(11_000);
        assertEquals(beats, StubServers.BEATS.values().stream().mapToInt(Integer::intValue).sum());
    }

    @Test
    public void droppedConnectionReconnects() throws Exception {
        loggedIn();

        // Restarting the chat server drops the manager's socket. The manager must report
        // RECONNECTING, then RECONNECTSUCCESS, and then be able to send again.
        ChatStub.restart();
        waitFor("RECONNECTSUCCESS", () -> statuses.contains("RECONNECTSUCCESS:重连成功"));
        assertTrue(statuses.indexOf("RECONNECTING:重连中") < statuses.indexOf("RECONNECTSUCCESS:重连成功"));
        assertTrue(manager.sendChatMsg(new PolyvChatMessage("又回来了")));
    }

    @Test
    public void serverSideDisconnectEndsTheChat() throws Exception {
        loggedIn();

        // A disconnect started by the server ends the chat, and sending then returns false.
        ChatStub.disconnectAll();
        waitFor("the server's disconnect", () -> statuses.contains("DISCONNECT:服务器断开连接"));
        assertFalse(manager.sendChatMsg(new PolyvChatMessage("没有连接")));
    }
}
