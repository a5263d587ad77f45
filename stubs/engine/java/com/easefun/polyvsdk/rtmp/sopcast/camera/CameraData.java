/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.camera;

public class CameraData {
    public static final int FACING_FRONT = 1;
    public static final int FACING_BACK = 2;

    public int cameraWidth;
    public int cameraHeight;
    public int cameraFacing;
}
