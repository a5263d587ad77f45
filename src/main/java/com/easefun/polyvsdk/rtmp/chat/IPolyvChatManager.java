/*
 * Chat contract that PolyvSettingActivity relies on: set a listener, log in to a room, send
 * messages that report success, and disconnect.
 */
package com.easefun.polyvsdk.rtmp.chat;

/**
 * 聊天管理器
 */
public interface IPolyvChatManager {
	/**
	 * 发送聊天信息，发送成功返回 true
	 */
	boolean sendChatMsg(PolyvChatMessage chatMessage);

	/**
	 * 用户退出聊天
	 */
	void disconnect();

	void login(String userId, String roomId, String nickName);

	void login(String userId, String roomId, String nickName, String imageUrl);

	void setOnChatManagerListener(PolyvChatManager.ChatManagerListener chatManagerListener);
}
