/* Stand-in for the capture engine the SDK was built on (camera, renderer, encoders, RTMP sender): plain, only the members the SDK calls. */
package com.easefun.polyvsdk.rtmp.sopcast.stream.sender;

public interface Sender {
    void start();

    void onData(byte[] data);

    void stop();
}
