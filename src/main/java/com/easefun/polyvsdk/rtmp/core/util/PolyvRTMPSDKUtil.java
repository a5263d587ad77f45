/*
 * Static helpers for the streaming SDK. They flatten a Throwable's stack trace into one bounded
 * string, fetch a URL body as text with a plain GET, check whether the device has a connected
 * network, and hex-encode an MD5 digest. The fetch method reports its failures through
 * getExceptionFullMessage, so all of them reach Logcat under one TAG. getExceptionFullMessage and
 * getUrl2String catch their own exceptions and return an empty string instead of throwing.
 */
package com.easefun.polyvsdk.rtmp.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class PolyvRTMPSDKUtil
{
    private static final String TAG = PolyvRTMPSDKUtil.class.getSimpleName();

    /**
     * 获取异常的全部信息
     *
     * @param e 异常
     * @return 异常信息
     */
    public static String getExceptionFullMessage(Throwable e)
    {
        // The default cap is 500 characters; pass -1 to the two-argument form to keep the whole
        // trace.
        return getExceptionFullMessage(e, 500);
    }

    /**
     * 获取异常全部信息
     *
     * @param e      异常
     * @param return_length 返回的内容长度，-1 为全部
     * @return 异常信息
     */
    public static String getExceptionFullMessage(Throwable e, int return_length)
    {
        // A null throwable yields an empty string rather than a NullPointerException.
        if (e == null)
        {
            return "";
        }
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try
        {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            // printStackTrace writes the class, message, frames and causes into the StringWriter's
            // buffer.
            e.printStackTrace(printWriter);
            String content = stringWriter.toString();
            if (TextUtils.isEmpty(content))
            {
                return "";
            }
            else
            {
                // Only line feeds are removed, so the trace becomes one log line; any carriage
                // returns or tabs remain.
                content = content.replaceAll("\n", "");
                // Clamp the cut length: -1 means the full length, and a cap longer than the text
                // shrinks to fit it. For example, a 1200-character trace with the default 500
                // returns its first 500 characters, while a 300-character trace returns all 300.
                if (return_length == -1)
                {
                    return_length = content.length();
                }
                else if (content.length() < return_length)
                {
                    return_length = content.length();
                }
                // Any negative length other than -1 makes substring throw, and the catch below
                // turns that into an empty string.
                return content.substring(0, return_length);
            }
        }
        catch (Exception e1)
        {
            return "";
        }
        finally
        {
            // Closing the PrintWriter also closes the StringWriter it wraps, and
            // StringWriter.close has no effect, so the second close loses nothing.
            if (printWriter != null)
            {
                printWriter.close();
            }
            if (stringWriter != null)
            {
                try
                {
                    stringWriter.close();
                }
                catch (IOException e1)
                {
                    Log.e(TAG, getExceptionFullMessage(e1, -1));
                }
            }
        }
    }

    /**
     * Blocking GET that returns the whole body as text, or an empty string on a non-200 status or
     * any exception. Called on Android's main thread, it fails with NetworkOnMainThreadException
     * and so returns an empty string. errorLogList collects failure messages and logList collects
     * a success line with the body; either list may be null.
     */
    @NonNull
    public static String getUrl2String(@NonNull final String urlStr, int connectTimeout, int readTimeout, @Nullable List<String> errorLogList, @Nullable List<String> logList) {
        InputStream inputStream = null;
        ReadableByteChannel readChannel = null;
        ByteArrayOutputStream responseOut = null;
        WritableByteChannel writeChannel = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            String protocol = url.getProtocol();
            // For https URLs, the connection gets its socket factory from a fresh TLS context;
            // passing null managers to init selects the platform's default key and trust managers.
            if ("https".equals(protocol)) {
                HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
                httpsConn.setSSLSocketFactory(sc.getSocketFactory());
                conn = httpsConn;
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            // Both timeouts are in milliseconds, and 0 means wait indefinitely.
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.addRequestProperty("User-Agent", "polyv-android-rtmp-sdk2.1.0-20190506");
            conn.connect();
            int code = conn.getResponseCode();
            // Any status except 200, such as 204 or 404, counts as failure; the finally block
            // still runs and disconnects.
            if (code != HttpURLConnection.HTTP_OK) {
                String message = String.format(Locale.getDefault(), "%s response code %d", urlStr, code);
                Log.e(TAG, message);
                if (errorLogList != null) {
                    errorLogList.add(message);
                }
                return "";
            }
            inputStream = conn.getInputStream();
            // The stream is wrapped in channels so one ByteBuffer can be filled and drained
            // repeatedly into the in-memory output.
            readChannel = Channels.newChannel(inputStream);
            responseOut = new ByteArrayOutputStream();
            writeChannel = Channels.newChannel(responseOut);
            ByteBuffer bb = ByteBuffer.allocate(20244);
            // On each pass, read fills bb, flip sets the limit to the bytes just read so write
            // copies exactly those, and clear resets bb for the next read. The loop ends when read
            // returns -1 at end of stream.
            while (readChannel.read(bb) != -1) {
                bb.flip();
                writeChannel.write(bb);
                bb.clear();
            }
            bb.clear();
            if (logList != null) {
                // The body is decoded from bytes here twice and again for the return, each time
                // with the platform default charset; the logged length counts chars, not bytes.
                logList.add("请求" + urlStr + "读取数据完成,length=" + responseOut.toString().length() + ",body[" + responseOut.toString() + "]");
            }
            return responseOut.toString();
        } catch (Exception e) {
            String message = getExceptionFullMessage(e, -1);
            Log.e(TAG, message);
            if (errorLogList != null) {
                errorLogList.add(message);
            }
        } finally {
            // Resources close in reverse order of opening, each in its own try so that one failing
            // close does not skip the rest; disconnect runs last.
            if (writeChannel != null) {
                try {
                    writeChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (responseOut != null) {
                try {
                    responseOut.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (readChannel != null) {
                try {
                    readChannel.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1));
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Reached only after the catch block, since the success and non-200 paths have already
        // returned.
        return "";
    }

    /**
     * Context must not be null. Returns false when the connectivity service is unavailable or
     * there is no active network.
     */
    public static boolean isOpenNetwork(Context context)
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null)
        {
            NetworkInfo netinfo = connManager.getActiveNetworkInfo();
            // Both isConnected and the CONNECTED state are required, so a network that is still
            // connecting counts as not open.
            return netinfo != null && netinfo.isConnected() && netinfo.getState() == NetworkInfo.State.CONNECTED;
        }
        return false;
    }

    /**
     * Returns the lowercase 32-character hex MD5 of data's bytes in the platform default charset,
     * or an empty string if MD5 is unavailable. A null data throws NullPointerException.
     */
    public static String MD5(String data)
    {
        String resultString = "";
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data.getBytes());
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < digest.length; i++)
            {
                // Masking to 0..255 and OR-ing 0x100 forces three hex digits, and substring(1, 3)
                // keeps the last two with any leading zero. For example, byte 0x0A gives 0x10A,
                // then "10a", then "0a"; byte -1 gives 0x1FF, then "1ff", then "ff".
                buf.append(Integer.toHexString((0x000000FF & digest[i]) | 0x100).substring(1, 3));
            }
            resultString = buf.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        return resultString;
    }
}
