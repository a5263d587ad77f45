/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.configuration;

public final class VideoConfiguration {
    public final int width;
    public final int height;
    public final int bps;
    public final int minBps;
    public final int maxBps;
    public final int fps;
    /** Seconds between key frames. */
    public final int ifi;

    private VideoConfiguration(Builder builder) {
        width = builder.width;
        height = builder.height;
        bps = builder.bps;
        minBps = builder.minBps;
        maxBps = builder.maxBps;
        fps = builder.fps;
        ifi = builder.ifi;
    }

    public static class Builder {
        private int width = 640;
        private int height = 360;
        private int bps = 600;
        private int minBps = 600;
        private int maxBps = 600;
        private int fps = 15;
        private int ifi = 2;

        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setBps(int bps, int minBps, int maxBps) {
            this.bps = bps;
            this.minBps = minBps;
            this.maxBps = maxBps;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public VideoConfiguration build() {
            return new VideoConfiguration(this);
        }
    }
}
