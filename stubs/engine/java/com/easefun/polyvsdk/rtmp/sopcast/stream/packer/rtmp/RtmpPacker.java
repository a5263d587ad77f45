/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.stream.packer.rtmp;

import com.easefun.polyvsdk.rtmp.sopcast.stream.packer.Packer;

public class RtmpPacker implements Packer {

    public void initAudioParams(int sampleRate, int sampleSize, boolean stereo) {
    }
}
