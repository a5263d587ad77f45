/*
 * Hashes the UTF-8 bytes of the input with SHA-1 and writes each digest byte as two lowercase hex
 * digits, giving 40 characters.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class PolyvRTMPUtil {

    /**
     * @return data 的 SHA-1 摘要，小写十六进制；SHA-1 不可用时为 ""
     */
    static String SHA(String data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8"));
            StringBuilder buf = new StringBuilder();
            for (byte b : digest) {
                // The mask turns each byte into 0–255, so -1 prints as ff.
                buf.append(String.format("%02x", b & 0xFF));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
