/*
 * Immutable width and height pair, visible only within the video package, with both values fixed
 * at construction.
 */
package com.easefun.polyvsdk.rtmp.core.video;

/**
 * 视频分辨率
 */
class PolyvRTMPResolutionVO {
    private final int width;
    private final int height;

    PolyvRTMPResolutionVO(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
