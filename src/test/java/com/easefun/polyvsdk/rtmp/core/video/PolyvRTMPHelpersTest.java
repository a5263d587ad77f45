/*
 * Unit checks of small SDK helpers: the exception-text formatter, MD5, the URL fetcher against a
 * StubServers address that answers 400, and the maps from engine error codes to
 * PolyvRTMPErrorReason.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.easefun.polyvsdk.rtmp.core.util.PolyvRTMPSDKUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PolyvRTMPHelpersTest {

    @Test
    public void exceptionTextIsCappedUnlessMinusOne() {
        Exception e = new IllegalStateException("x".repeat(600));

        // The one-argument form cuts a 600-character message to 500. Passing -1 keeps the full
        // text, which with the class name is longer than 600 and has its lines joined without
        // newlines. null gives an empty string.
        assertEquals(500, PolyvRTMPSDKUtil.getExceptionFullMessage(e).length());
        String full = PolyvRTMPSDKUtil.getExceptionFullMessage(e, -1);
        assertTrue(full.length() > 600);
        assertTrue(!full.contains("\n"));
        assertEquals("", PolyvRTMPSDKUtil.getExceptionFullMessage(null));
    }

    @Test
    public void md5IsLowerCaseHex() {
        // The well-known MD5 of "abc", written as 32 lower-case hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", PolyvRTMPSDKUtil.MD5("abc"));
    }

    @Test
    public void getUrl2StringGivesEmptyAndLogsOnAnotherCode() throws Exception {
        // Started here because this class has no @BeforeClass; the address fetched below is served
        // by StubServers with code 400.
        StubServers.start();
        List<String> errors = new ArrayList<>();

        // A 400 answer yields an empty string rather than an exception, and the URL with its code
        // is appended to the given list.
        assertEquals("", PolyvRTMPSDKUtil.getUrl2String("http://sdkoptedge.chinanetcenter.com/", 5000, 5000, errors, null));
        assertEquals("http://sdkoptedge.chinanetcenter.com/ response code 400", errors.get(0));
    }

    @Test
    public void errorCodesMapToReasons() {
        assertEquals(PolyvRTMPErrorReason.CAMERA_NOT_SUPPORT, PolyvRTMPErrorReason.cameraOpenFailErrorCodeToPolyvRTMPErrorReason(1));
        assertEquals(PolyvRTMPErrorReason.NOT_CAMERA, PolyvRTMPErrorReason.cameraOpenFailErrorCodeToPolyvRTMPErrorReason(2));
        assertEquals(PolyvRTMPErrorReason.CAMERA_DISABLED, PolyvRTMPErrorReason.cameraOpenFailErrorCodeToPolyvRTMPErrorReason(3));
        // Camera code 9 is none of 1 to 3 and maps to CAMERA_OPEN_FAILED.
        assertEquals(PolyvRTMPErrorReason.CAMERA_OPEN_FAILED, PolyvRTMPErrorReason.cameraOpenFailErrorCodeToPolyvRTMPErrorReason(9));
        assertEquals(PolyvRTMPErrorReason.VIDEO_TYPE_ERROR, PolyvRTMPErrorReason.livingStartErrorCodeToPolyvRTMPErrorReason(1));
        assertEquals(PolyvRTMPErrorReason.AUDIO_CONFIGURATION_ERROR, PolyvRTMPErrorReason.livingStartErrorCodeToPolyvRTMPErrorReason(4));
        assertEquals(PolyvRTMPErrorReason.CAMERA_ERROR, PolyvRTMPErrorReason.livingStartErrorCodeToPolyvRTMPErrorReason(5));
        assertEquals(PolyvRTMPErrorReason.AUDIO_ERROR, PolyvRTMPErrorReason.livingStartErrorCodeToPolyvRTMPErrorReason(6));
        assertEquals(PolyvRTMPErrorReason.SDK_VERSION_ERROR, PolyvRTMPErrorReason.livingStartErrorCodeToPolyvRTMPErrorReason(8));
    }
}
