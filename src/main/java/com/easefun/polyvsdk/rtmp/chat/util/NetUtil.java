/*
 * Makes one HttpURLConnection request per getData call, set up through with() with 10 s connect
 * and read timeouts and the given method and cache flag. One String carries three outcomes: the
 * body, or "" when readBody is false, for code 200; the "response code is " text for any other
 * code; and null for any exception. isResponseCodeFail picks out the middle case.
 */
package com.easefun.polyvsdk.rtmp.chat.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 联网请求
 */
public class NetUtil {
	private static final String TAG = NetUtil.class.getSimpleName();
	/**
	 * Shared by getData and isResponseCodeFail; a 404, for example, makes getData return "response
	 * code is 404".
	 */
	private static final String RESPONSE_CODE_FAIL = "response code is ";

	private final String url;
	private final String method;
	/**
	 * Appears only in log lines, e.g. a what of 3 and a 500 log "3 response code is 500".
	 */
	private final int what;
	private final boolean useCaches;
	private final boolean readBody;

	private NetUtil(String url, String method, int what, boolean useCaches, boolean readBody) {
		this.url = url;
		this.method = method;
		this.what = what;
		this.useCaches = useCaches;
		this.readBody = readBody;
	}

	/**
	 * @param what      请求的标识，记入日志
	 * @param useCaches 是否使用缓存
	 * @param readBody   是否读取返回内容，不读取时返回码为200即返回""
	 */
	public static NetUtil with(String url, String method, int what, boolean useCaches, boolean readBody) {
		return new NetUtil(url, method, what, useCaches, readBody);
	}

	/**
	 * @return 返回码为200时为返回内容，其他返回码为"response code is "加返回码，请求失败为null
	 */
	public String getData() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10 * 1000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod(method);
			conn.setUseCaches(useCaches);
			// getResponseCode sends the request, so connection or timeout errors land in the
			// catch.
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, what + " " + RESPONSE_CODE_FAIL + responseCode);
				return RESPONSE_CODE_FAIL + responseCode;
			}
			if (!readBody) {
				return "";
			}
			InputStream inputStream = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1 KB chunks until end of stream and decodes the whole body as UTF-8
			// afterwards, so a multi-byte character split across chunks stays intact.
			while ((len = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			inputStream.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, what + " " + e);
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns.
				conn.disconnect();
			}
		}
	}

	/**
	 * 返回内容是否为返回码错误
	 */
	public static boolean isResponseCodeFail(String data) {
		// null, the exception case, does not count as a code failure.
		return data != null && data.startsWith(RESPONSE_CODE_FAIL);
	}
}
