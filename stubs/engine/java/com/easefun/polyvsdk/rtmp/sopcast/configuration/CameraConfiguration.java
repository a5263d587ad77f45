/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.configuration;

public final class CameraConfiguration {
    public enum Facing { FRONT, BACK }

    public enum Orientation { LANDSCAPE, PORTRAIT }

    public final int width;
    public final int height;
    public final int fps;
    public final Facing facing;
    public final Orientation orientation;

    private CameraConfiguration(Builder builder) {
        width = builder.width;
        height = builder.height;
        fps = builder.fps;
        facing = builder.facing;
        orientation = builder.orientation;
    }

    public static class Builder {
        private int width = 1280;
        private int height = 720;
        private int fps = 15;
        private Facing facing = Facing.FRONT;
        private Orientation orientation = Orientation.PORTRAIT;

        public Builder setPreview(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setFps(int fps) {
            this.fps = fps;
            return this;
        }

        public Builder setFacing(Facing facing) {
            this.facing = facing;
            return this;
        }

        public Builder setOrientation(Orientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
