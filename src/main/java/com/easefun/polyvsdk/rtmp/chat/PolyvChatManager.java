/*
 * Runs one client's chat session: a login request checks its parameters, then fetches a token over
 * HTTP on a background thread using a signed request and hands the result to a Handler. On
 * success, the Handler opens a socket.io websocket carrying the token and sends a login JSON once
 * the socket connects. The server's onSliceID event confirms the login, starts the heartbeat and
 * enables sending. Any disconnect the server did not start triggers a full teardown and a new
 * token fetch. The callbacks share connect_status and canSend, and all status changes and incoming
 * messages reach the single ChatManagerListener.
 */
package com.easefun.polyvsdk.rtmp.chat;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Patterns;

import com.easefun.polyvsdk.rtmp.core.util.PolyvRTMPSDKUtil;
import com.easefun.polyvsdk.rtmp.chat.util.NetUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POLYV Java SDK 云直播联网登陆 初始化之后设置Listener接收返回信息
 */
public class PolyvChatManager implements IPolyvChatManager {
	private static final String TAG = PolyvChatManager.class.getSimpleName();

	/**
	 * 聊天服务器链接
	 */
	private static final String CHAT_SERVER_URL = "https://chat.polyv.net:8000";
	/**
	 * 获取token链接
	 */
	private static final String GET_TOKEN_URL = "https://api.polyv.net/live/watchtoken/get?";
	/**
	 * Prefix for validation failures, followed by the field at fault, giving for example "invalid
	 * parameter userId is empty".
	 */
	private static final String DISCONNECT_INVALID_PARAMETER = "invalid parameter ";
	/**
	 * appId或appSecret为空
	 */
	public static final String DISCONNECT_APPID_APPSECRET_IS_EMPTY = "appId or appSecret is empty";
	/**
	 * 未注销
	 */
	public static final String DISCONNECT_UNLOGOUT = "未注销";
	/**
	 * 未连接
	 */
	public static final String DISCONNECT_UNUNITED = "未连接";
	/**
	 * 服务器断开链接
	 */
	public static final String DISCONNECT_SERVER_DECLINE = "服务器断开连接";
	/**
	 * token异常
	 */
	public static final String DISCONNECT_TOKEN_EXCEPTON = "token异常";
	/**
	 * json异常
	 */
	public static final String DISCONNECT_JSON_EXCEPTION = "json异常";
	/**
	 * socket异常
	 */
	public static final String DISCONNECT_SOCKET_EXCEPTION = "socket异常";
	/**
	 * 网络异常
	 */
	public static final String DISCONNECT_NET_EXCEPTION = "网络异常";
	/**
	 * 已被禁言
	 */
	public static final String DISCONNECT_SHIT = "已被禁言";
	private static final String DISCONNECT_RESPONSECODE_FAIL = "response code is ";

	private static final int GET_TOKEN_SUCCESS = 12;
	private static final int GET_TOKEN_FAIL = 13;
	private static PolyvChatManager chatManager;
	private Socket socket;
	/**
	 * 联网状态,初始化链接为Disconnect状态
	 */
	private ConnectStatus connect_status = ConnectStatus.DISCONNECT;

	/**
	 * Static, so initConfig sets them for every instance; they must be set before login, or
	 * getToken reports DISCONNECT_APPID_APPSECRET_IS_EMPTY.
	 */
	private static String appId;
	private static String appSecret;

	/**
	 * Written by the executor thread in getToken and read later on the Handler's thread by
	 * login().
	 */
	private String token;
	private String nickName;
	private String imageUrl;
	private String roomId;
	private String userId;
	private ExecutorService executorService;
	/**
	 * Built once per socket in login() and re-emitted by onConnect every time that socket
	 * connects.
	 */
	private String loginJson;
	/**
	 * 当被踢出房间或者房间被关闭之后是不能再进行聊天的
	 */
	private boolean canSend;
	/**
	 * Started when onSliceID arrives and stopped by every disconnect.
	 */
	private PolyvChatHeartBeat chatHeartBeat = new PolyvChatHeartBeat();
	private ChatManagerListener chatManagerListener;

	/**
	 * 使用APP_ID和APP_SECRET初始化
	 */
	public static void initConfig(String appId, String appSecret) {
		// 初始化聊天管理配置信息
		PolyvChatManager.appId = appId;
		PolyvChatManager.appSecret = appSecret;
	}

	public ConnectStatus getConnectStatus() {
		return connect_status;
	}

	/**
	 * 发送聊天信息
	 *
	 * @param chatMessage 聊天内容
	 */
	@Override
	public boolean sendChatMsg(PolyvChatMessage chatMessage) {
		// canSend becomes true only after onSliceID and turns false after a kick, shield, room
		// close or disconnect, so before login finishes this returns false without touching the
		// socket.
		if (canSend) {
			JSONObject jsonObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			try {
				jsonObject.put("EVENT", "SPEAK");
				// values只放聊天内容
				jsonArray.put(0, chatMessage.getValues()[0].replaceAll("\n", "\\\\n").replaceAll("\"", "''"));// 注意兼容换行符及双引号
				jsonObject.put("values", jsonArray);
				jsonObject.put("roomId", roomId);
			} catch (JSONException e) {
				return false;
			}
			// The time and success flag are set once emit returns; they record that the message
			// was emitted, not that the server acknowledged it.
			long sendTime = System.currentTimeMillis();
			socket.emit("message", jsonObject.toString());
			chatMessage.setTime(sendTime);
			chatMessage.setSendSuccess(true);
			return true;
		}
		return false;
	}

	/**
	 * 用户退出聊天
	 */
	@Override
	public void disconnect() {
		disconnect(true);
	}

	/**
	 * connectFail passes false because it has already set DISCONNECT along with its own
	 * description.
	 */
	private void disconnect(boolean isReplaceStatus) {
		chatHeartBeat.stop();// 断开聊天心跳
		// Drops any pending token results so that a token arriving after the teardown cannot open
		// a new socket.
		handler.removeMessages(GET_TOKEN_FAIL);
		handler.removeMessages(GET_TOKEN_SUCCESS);
		canSend = false;
		if (isReplaceStatus) {
			connect_status = ConnectStatus.DISCONNECT;
		}
		PolyvChatMessage.resetLastTime();
		// Listeners are removed after disconnecting, so no callback from this socket reaches the
		// manager once it is torn down.
		if (socket != null) {
			socket.disconnect();// 关闭连接
			socket.off(Socket.EVENT_CONNECT, onConnect);// 取消监听
			socket.off(Socket.EVENT_DISCONNECT, onDisconnect);
			socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
			socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
			socket.off("message", onNewMessage);
		}
		if (executorService != null) {
			// Interrupts any token request still running; resetting the field to null makes the
			// next getToken create a fresh executor.
			executorService.shutdownNow();
			executorService = null;
		}
	}

	/**
	 * Reports a failure: it marks the status DISCONNECT with the reason, tears everything down,
	 * then notifies the listener, which resets the description afterwards.
	 */
	private void connectFail(String describe) {
		connect_status = ConnectStatus.DISCONNECT;
		connect_status.setDescribe(describe);
		disconnect(false);
		callConnectStatus(connect_status);
	}

	/**
	 * 获取token，有规则的md5
	 */
	private void getToken() {
		if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSecret)) {
			long ts = System.currentTimeMillis();
			// The sign is the lower-case MD5 of appId, the millisecond timestamp and appSecret
			// joined directly; for example appId "a", ts 1000 and secret "s" hash the string
			// "a1000s".
			String sign = PolyvRTMPSDKUtil.MD5(appId + ts + appSecret).toLowerCase();// 转化为小写
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(GET_TOKEN_URL).append("appId=").append(appId).append("&ts=").append(ts).append("&sign=").append(sign);
			if (executorService == null) {
				executorService = Executors.newSingleThreadExecutor();
			}
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					// The result is sorted into four cases. A response-code failure string fails
					// with that string, a non-empty token goes to the Handler as success, null is
					// posted as GET_TOKEN_FAIL, and an empty string fails with
					// DISCONNECT_TOKEN_EXCEPTON.
					token = NetUtil.with(stringBuilder.toString(), "GET", GET_TOKEN_SUCCESS, false, true).getData();
					if (NetUtil.isResponseCodeFail(token)) {
						connectFail(token);
						return;
					}
					if (!TextUtils.isEmpty(token)) {
						// Hands off to the Handler so that socket creation in login() runs on the
						// Handler's looper thread rather than the executor thread.
						handler.sendEmptyMessage(GET_TOKEN_SUCCESS);
						return;
					}
					if (token == null) {
						handler.sendEmptyMessage(GET_TOKEN_FAIL);
						return;
					}
					connectFail(DISCONNECT_TOKEN_EXCEPTON);
				}
			});
		} else {
			connectFail(DISCONNECT_APPID_APPSECRET_IS_EMPTY);
		}
	}

	/**
	 * 使用userId,roomId,nickName登录
	 *
	 * @param userId   必填 用户ID
	 * @param roomId   必填 房间号
	 * @param nickName 必填 用户昵称
	 */
	@Override
	public void login(String userId, String roomId, String nickName) {
		// Falls back to a fixed default avatar address that passes the URL check in
		// verifyParameters.
		login(userId, roomId, nickName, "http://www.polyv.net/images/effect/effect-device.png");
	}

	/**
	 * @param userId   必填 用户ID
	 * @param roomId   必填 房间号
	 * @param nickName 必填 用户昵称
	 * @param imageUrl 必填 用户头像图片地址
	 */
	private boolean verifyParameters(String userId, String roomId, String nickName, String imageUrl) {
		// Uses the shared DISCONNECT constant only as a carrier for the reason; it does not change
		// this manager's connect_status.
		ConnectStatus connectStatus = ConnectStatus.DISCONNECT;
		if (TextUtils.isEmpty(userId)) {
			connectStatus.setDescribe(DISCONNECT_INVALID_PARAMETER + "userId is empty");
			callConnectStatus(connectStatus);
			return false;
		}
		if (TextUtils.isEmpty(roomId)) {
			connectStatus.setDescribe(DISCONNECT_INVALID_PARAMETER + "roomId is empty");
			callConnectStatus(connectStatus);
			return false;
		}
		if (TextUtils.isEmpty(nickName)) {
			connectStatus.setDescribe(DISCONNECT_INVALID_PARAMETER + "nickName is empty");
			callConnectStatus(connectStatus);
			return false;
		}
		if (TextUtils.isEmpty(imageUrl)) {
			connectStatus.setDescribe(DISCONNECT_INVALID_PARAMETER + "imageUrl is empty");
			callConnectStatus(connectStatus);
			return false;
		}
		// Besides being non-empty, the avatar must match Android's WEB_URL pattern.
		if (!Patterns.WEB_URL.matcher(imageUrl).matches()) {
			connectStatus.setDescribe(DISCONNECT_INVALID_PARAMETER + "imageUrl is " + imageUrl);
			callConnectStatus(connectStatus);
			return false;
		}
		return true;
	}

	@Override
	public void login(String userId, String roomId, String nickName, String imageUrl) {
		if (verifyParameters(userId, roomId, nickName, imageUrl)) {
			// Any state other than DISCONNECT rejects a second login by reporting
			// DISCONNECT_UNLOGOUT, and the current state and session are left untouched.
			if (connect_status != ConnectStatus.DISCONNECT) {
				ConnectStatus connectStatus = ConnectStatus.DISCONNECT;
				connectStatus.setDescribe(DISCONNECT_UNLOGOUT);
				callConnectStatus(connectStatus);
				return;
			} else {
				// Kept in fields so that reconnects can rebuild the login JSON without the caller.
				this.userId = userId;
				this.roomId = roomId;
				this.nickName = nickName;
				this.imageUrl = imageUrl;
				loginOrReconnect();
			}
		}
	}

	/**
	 * 登录或者断开连接以后调用此方法
	 */
	private void loginOrReconnect() {
		// A fresh login moves to LOGINING, while a reconnect keeps RECONNECTING; both are reported
		// before the token fetch starts.
		if (connect_status == ConnectStatus.DISCONNECT) {
			connect_status = ConnectStatus.LOGINING;
			callConnectStatus(connect_status);
		} else if (connect_status == ConnectStatus.RECONNECTING) {
			callConnectStatus(connect_status);
		}
		getToken();
	}

	/**
	 * 完成聊天的登录功能, 需在有了token之后 调用IO连接聊天服务器,并且设置监听
	 */
	private void login() {
		/* IO socket */
		try {
			IO.Options options = new IO.Options();
			// The token travels as a query parameter, and only the websocket transport is allowed,
			// with no polling fallback.
			options.query = "token=" + token;
			options.transports = new String[]{"websocket"};
			socket = IO.socket(CHAT_SERVER_URL, options);
		} catch (URISyntaxException e) {
			connectFail(DISCONNECT_SOCKET_EXCEPTION);
			return;
		}

		/* LOGIN JSON */
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			jsonObject.put("EVENT", "LOGIN");
			// values依次为昵称（nickName）、头像（imageUrl）、用户ID（userId）
			jsonArray.put(0, this.nickName);
			jsonArray.put(1, this.imageUrl);
			jsonArray.put(2, this.userId);
			jsonObject.put("values", jsonArray);
			jsonObject.put("roomId", this.roomId);
			// Marks the login as a slice login; the server answers it with onSliceID.
			jsonObject.put("type", "slice");
			loginJson = jsonObject.toString();
		} catch (JSONException e) {
			connectFail(DISCONNECT_JSON_EXCEPTION);
			return;
		}
		/* 设置监听 */
		socket.on(Socket.EVENT_CONNECT, onConnect);// 连接成功后发送登陆消息
		socket.on(Socket.EVENT_DISCONNECT, onDisconnect);//断开了连接
		socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
		socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
		socket.on("message", onNewMessage);// 收到信息
		/* 连接聊天服务器 */
		socket.connect();
	}

	/**
	 * 处理handler事件
	 */
	private Handler handler = new Handler() {
		// Any other message, that is GET_TOKEN_FAIL, is treated as a network failure.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GET_TOKEN_SUCCESS:
					login();
					break;
				default:
					connectFail(DISCONNECT_NET_EXCEPTION);
					break;
			}
		}
	};

	/**
	 * 注册连接事件监听
	 */
	private Emitter.Listener onConnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {//连接成功
			// Runs on every connect event of this socket, so the login is re-sent whenever the
			// client reconnects the same socket.
			socket.emit("message", loginJson);//发送登陆消息
		}
	};

	/**
	 * 注册断开事件监听
	 */
	private Emitter.Listener onDisconnect = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			// args[0] is the reason string from the socket.io client. Only "io server disconnect"
			// counts as a final rejection; any other reason tears down, overwrites the DISCONNECT
			// set by disconnect() with RECONNECTING, and fetches a new token for a fresh socket.
			if (((String) args[0]).equals("io server disconnect")) {
				connectFail(DISCONNECT_SERVER_DECLINE);
			} else {//非服务器主动断开时重连
				disconnect();
				connect_status = ConnectStatus.RECONNECTING;
				loginOrReconnect();
			}
		}
	};

	/**
	 * 连接错误及超时不做处理
	 */
	private Emitter.Listener onConnectError = new Emitter.Listener() {

		@Override
		public void call(Object... args) {
		}

	};

	/**
	 * 注册onNewMessage事件监听
	 */
	private Emitter.Listener onNewMessage = new Emitter.Listener() {
		@Override
		public void call(Object... args) {
			// Every server frame arrives as a JSON string whose EVENT field selects the branch
			// below.
			String newMessage = (String) args[0];
			try {
				JSONObject jsonObject = new JSONObject(newMessage);
				String event = jsonObject.optString("EVENT");
				JSONObject jUser = jsonObject.optJSONObject("user");
				if (event.equals("onSliceID")) {//分配sliceId，说明聊天连接成功，监听实际登陆成功
					// The heartbeat is keyed by this socket's id, so each new socket gets its own
					// heartbeat.
					chatHeartBeat.start("https://apichat.polyv.net/front/heartbeat?uid=" + socket.id());// 开始聊天心跳
					canSend = true;
					// A repeated onSliceID in an already successful state changes no status but
					// still re-enables sending.
					if (connect_status == ConnectStatus.DISCONNECT || connect_status == ConnectStatus.LOGINING) {
						connect_status = ConnectStatus.LOGINSUCCESS;
						callConnectStatus(connect_status);
					} else if (connect_status == ConnectStatus.RECONNECTING) {
						connect_status = ConnectStatus.RECONNECTSUCCESS;
						callConnectStatus(connect_status);
					}
				} else if (event.equals("SPEAK")) {//触发聊天消息监听,解析聊天内容
					if (jUser != null) {
						String userId = jUser.optString("userId");
						// Messages carrying this user's own id are skipped, because sendChatMsg
						// has already handled the local copy.
						if (!PolyvChatManager.this.userId.equals(userId)) {//过滤登陆id相同的消息
							callReceiveChatMessage(PolyvChatMessage.fromJsonObject(jsonObject));
						}
					}
				} else if (event.equals("KICK") || event.equals("SHIELD")) {//登录ID被踢或被禁言
					if (jUser != null) {
						String userId = jUser.optString("userId");
						// Only a kick or shield aimed at this user disables sending; every such
						// notice is still forwarded to the listener.
						if (PolyvChatManager.this.userId.equals(userId)) {
							canSend = false;//禁言设置false
						}
					}
					callReceiveChatMessageNotice(jsonObject);
				} else if (event.equals("CLOSEROOM")) {//房间关闭
					PolyvChatMessage chatMessage = PolyvChatMessage.fromJsonObject(jsonObject);
					chatMessage.setChatType(PolyvChatMessage.CHATTYPE_RECEIVE_NOTICE);
					// 是否被关闭，全局禁言
					canSend = !chatMessage.getValue().isClosed();
					callReceiveChatMessageNotice(chatMessage);
				} else if (event.equals("GONGGAO")) {//公告更新
					callReceiveChatMessageNotice(jsonObject);
				} else if (event.equals("LOGIN")) {//其他id登录
					callReceiveChatMessageNotice(jsonObject);
				}
			} catch (JSONException e) {
			}
		}
	};

	private void callReceiveChatMessageNotice(JSONObject jsonObject) {
		PolyvChatMessage chatMessage = PolyvChatMessage.fromJsonObject(jsonObject);
		chatMessage.setChatType(PolyvChatMessage.CHATTYPE_RECEIVE_NOTICE);
		callReceiveChatMessageNotice(chatMessage);
	}

	/**
	 * The parameter hides the field. After the listener returns, DISCONNECT's description is reset
	 * so that a failure reason belongs to that one callback only.
	 */
	private void callConnectStatus(ConnectStatus connect_status) {
		if (chatManagerListener != null) {
			chatManagerListener.connectStatus(connect_status);
		}
		if (connect_status == ConnectStatus.DISCONNECT) {// 断开原因只属于这一次回调
			connect_status.setDescribe(DISCONNECT_UNUNITED);
		}
	}

	private void callReceiveChatMessage(PolyvChatMessage chatMessage) {
		// Chat messages whose values are null are dropped, while notices pass through the method
		// below unfiltered.
		if (chatManagerListener != null && chatMessage.getValues() != null) {
			chatManagerListener.receiveChatMessage(chatMessage);
		}
	}

	private void callReceiveChatMessageNotice(PolyvChatMessage chatMessage) {
		if (chatManagerListener != null) {
			chatManagerListener.receiveChatMessage(chatMessage);
		}
	}

	@Override
	public void setOnChatManagerListener(ChatManagerListener chatManagerListener) {
		this.chatManagerListener = chatManagerListener;
	}

	/**
	 * Each constant is a single shared instance with a mutable description, so setDescribe changes
	 * what every holder of that constant sees.
	 */
	public enum ConnectStatus {
		DISCONNECT("未连接"),
		LOGINING("登录中"),
		LOGINSUCCESS("登录成功"),
		RECONNECTING("重连中"),
		RECONNECTSUCCESS("重连成功");

		private String describe;

		ConnectStatus(String describe) {
			this.describe = describe;
		}

		public String getDescribe() {
			return describe;
		}

		public void setDescribe(String describe) {
			this.describe = describe;
		}
	}

	/**
	 * 聊天管理器的监听接口
	 */
	public interface ChatManagerListener {
		/**
		 * 接收聊天管理器返回的连接状态
		 */
		void connectStatus(ConnectStatus connectStatus);

		/**
		 * 接收聊天信息,包括聊天信息和全员通知
		 */
		void receiveChatMessage(PolyvChatMessage chatMessage);
	}
}
