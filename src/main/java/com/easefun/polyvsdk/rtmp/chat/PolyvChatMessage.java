/*
 * Models one chat message in both directions. The public constructor makes an outgoing SPEAK
 * message with one text value, while fromJsonObject fills a received one from the server's JSON. A
 * received message defaults to CHATTYPE_RECEIVE and to a Value that is not closed, and setChatType
 * marks notices. setTime also records the time in a static lastTime shared by all messages until
 * resetLastTime clears it.
 */
package com.easefun.polyvsdk.rtmp.chat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天信息：发送的消息、收到的消息及通知
 */
public class PolyvChatMessage {
	/**
	 * 聊天类型：收到的聊天消息
	 */
	public static final int CHATTYPE_RECEIVE = 1;
	/**
	 * 聊天类型：通知（登录、踢人、禁言、关闭房间、公告）
	 */
	public static final int CHATTYPE_RECEIVE_NOTICE = 2;
	/**
	 * 上一条消息的时间，断开连接后重置
	 */
	private static long lastTime;

	private String event;
	private String[] values;
	private String nick;
	private Value value = new Value(false);
	private int chatType = CHATTYPE_RECEIVE;
	private long time;
	private boolean sendSuccess;

	private PolyvChatMessage() {
	}

	/**
	 * @param text 要发送的聊天内容
	 */
	public PolyvChatMessage(String text) {
		this.event = "SPEAK";
		this.values = new String[]{text};
	}

	/**
	 * 解析服务器发来的信息
	 */
	public static PolyvChatMessage fromJsonObject(JSONObject jsonObject) {
		PolyvChatMessage chatMessage = new PolyvChatMessage();
		// optString gives "" when EVENT is missing, so a parsed message never has a null event.
		chatMessage.event = jsonObject.optString("EVENT");
		JSONArray jValues = jsonObject.optJSONArray("values");
		// Without a values array, values stays null, which is why readers check for null before
		// taking the first entry.
		if (jValues != null) {
			chatMessage.values = new String[jValues.length()];
			for (int i = 0; i < jValues.length(); i++) {
				chatMessage.values[i] = jValues.optString(i);
			}
		}
		JSONObject jUser = jsonObject.optJSONObject("user");
		if (jUser != null) {
			chatMessage.nick = jUser.optString("nick");
		}
		JSONObject jValue = jsonObject.optJSONObject("value");
		if (jValue != null) {
			// Only a present value object replaces the default Value(false).
			chatMessage.value = new Value(jValue.optBoolean("closed"));
		}
		return chatMessage;
	}

	public static void resetLastTime() {
		lastTime = 0;
	}

	public String getEvent() {
		return event;
	}

	public String[] getValues() {
		return values;
	}

	public String getNick() {
		return nick;
	}

	public Value getValue() {
		return value;
	}

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public void setTime(long time) {
		this.time = time;
		lastTime = time;
	}

	public void setSendSuccess(boolean sendSuccess) {
		this.sendSuccess = sendSuccess;
	}

	/**
	 * 通知附带的值
	 */
	public static class Value {
		private final boolean closed;

		Value(boolean closed) {
			this.closed = closed;
		}

		/**
		 * 房间是否已关闭
		 */
		public boolean isClosed() {
			return closed;
		}
	}
}
