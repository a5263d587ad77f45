/*
 * Receives one captured picture as a Bitmap.
 */
package com.easefun.polyvsdk.rtmp.core.video.listener;

import android.graphics.Bitmap;

public interface IPolyvRTMPOnTakePictureListener {
    void onTakePicture(Bitmap bitmap);
}
