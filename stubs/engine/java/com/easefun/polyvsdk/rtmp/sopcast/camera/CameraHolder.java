/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.camera;

import com.easefun.polyvsdk.rtmp.sopcast.configuration.CameraConfiguration;

/** The one camera device: open or closed, its data, torch and focus state. */
public class CameraHolder {
    private static final CameraHolder INSTANCE = new CameraHolder();

    private CameraData cameraData;
    private boolean landscape;
    private boolean torchOn;
    private boolean touchFocus;

    public static CameraHolder instance() {
        return INSTANCE;
    }

    public synchronized CameraData getCameraData() {
        return cameraData;
    }

    public synchronized boolean isLandscape() {
        return landscape;
    }

    public synchronized boolean isOpen() {
        return cameraData != null;
    }

    /**
     * Only records size, facing and orientation, where the engine opens the Android camera device,
     * so opening cannot fail here.
     */
    public synchronized void openCamera(CameraConfiguration configuration, int facing) {
        CameraData data = new CameraData();
        data.cameraWidth = configuration.width;
        data.cameraHeight = configuration.height;
        data.cameraFacing = facing;
        cameraData = data;
        landscape = configuration.orientation == CameraConfiguration.Orientation.LANDSCAPE;
        torchOn = false;
    }

    public synchronized void switchCamera() {
        if (cameraData != null) {
            cameraData.cameraFacing = cameraData.cameraFacing == CameraData.FACING_BACK ? CameraData.FACING_FRONT : CameraData.FACING_BACK;
        }
    }

    public synchronized void switchLight() {
        torchOn = !torchOn;
    }

    public synchronized void switchFocusMode() {
        touchFocus = !touchFocus;
    }

    public synchronized void releaseCamera() {
        cameraData = null;
        torchOn = false;
    }
}
