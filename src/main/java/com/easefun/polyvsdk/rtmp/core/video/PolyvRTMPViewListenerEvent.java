/*
 * Extends the forwarding camera view with nine optional event listeners, each held in its own
 * field and set through a plain setter. Subclasses fire an event through the matching protected
 * callOn method, which hands the callback to a WeakHandler as a Runnable instead of invoking it
 * directly. Each callOn method checks its listener twice, once before posting and again when the
 * Runnable runs, and clearListener nulls all nine fields so callbacks posted before it do nothing.
 */
package com.easefun.polyvsdk.rtmp.core.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnCallbackSessionIdListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnCameraChangeListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnDisconnectionListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnErrorListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnLivingStartSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnOpenCameraSuccessListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnPreparedListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnPublishFailListener;
import com.easefun.polyvsdk.rtmp.core.video.listener.IPolyvRTMPOnTakePictureListener;
import com.easefun.polyvsdk.rtmp.sopcast.utils.WeakHandler;

/**
 * 类描述：监听事件分发的视图
 */
class PolyvRTMPViewListenerEvent extends PolyvRTMPForwardingCameraLivingView implements IPolyvRTMPViewListenerEvent {
    /**
     * Protected so subclasses can read these directly; each field stays null until its setter is
     * called, and a null field means that event is not delivered.
     */
    protected IPolyvRTMPOnPreparedListener onPreparedListener = null;
    protected IPolyvRTMPOnErrorListener onErrorListener = null;
    protected IPolyvRTMPOnOpenCameraSuccessListener onOpenCameraSuccessListener = null;
    protected IPolyvRTMPOnCameraChangeListener onCameraChangeListener = null;
    protected IPolyvRTMPOnLivingStartSuccessListener onLivingStartSuccessListener = null;
    protected IPolyvRTMPOnDisconnectionListener onDisconnectionListener = null;
    protected IPolyvRTMPOnPublishFailListener onPublishFailListener = null;
    protected IPolyvRTMPOnTakePictureListener onTakePictureListener = null;
    protected IPolyvRTMPOnCallbackSessionIdListener onCallbackSessionIdListener = null;

    /**
     * Created with the view and shared by all the callOn methods below for posting callbacks.
     */
    private WeakHandler handler = new WeakHandler();

    public PolyvRTMPViewListenerEvent(Context context) {
        super(context);
    }

    public PolyvRTMPViewListenerEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PolyvRTMPViewListenerEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置 连接rtmp服务器 并且 打开摄像头 成功的回调
     *
     * @param l 连接rtmp服务器 并且 打开摄像头 成功的回调
     */
    @Override
    public void setOnPreparedListener(IPolyvRTMPOnPreparedListener l) {
        // Replaces any earlier listener and affects no other; passing null unregisters it, and the
        // other setters below follow the same rule.
        onPreparedListener = l;
    }

    /**
     * 设置 连接rtmp服务器 并且 打开摄像头 失败的回调
     *
     * @param l 连接rtmp服务器 并且 打开摄像头 失败的回调
     */
    @Override
    public void setOnErrorListener(IPolyvRTMPOnErrorListener l) {
        onErrorListener = l;
    }

    /**
     * 设置打开摄像头成功并且开始预览回调
     *
     * @param l 打开摄像头成功并且开始预览回调
     */
    @Override
    public void setOnOpenCameraSuccessListener(IPolyvRTMPOnOpenCameraSuccessListener l) {
        onOpenCameraSuccessListener = l;
    }

    /**
     * 设置转换成功的回调
     *
     * @param l 转换成功的回调
     */
    @Override
    public void setOnCameraChangeListener(IPolyvRTMPOnCameraChangeListener l) {
        onCameraChangeListener = l;
    }

    /**
     * 设置推流成功的回调
     *
     * @param l 推流成功的回调
     */
    @Override
    public void setOnLivingStartSuccessListener(IPolyvRTMPOnLivingStartSuccessListener l) {
        onLivingStartSuccessListener = l;
    }

    /**
     * 设置网络断开，推流结束的回调
     *
     * @param l 网络断开，推流结束的回调
     */
    @Override
    public void setOnDisconnectionListener(IPolyvRTMPOnDisconnectionListener l) {
        onDisconnectionListener = l;
    }

    /**
     * 设置推流失败的回调
     *
     * @param l 推流失败的回调
     */
    @Override
    public void setOnPublishFailListener(IPolyvRTMPOnPublishFailListener l) {
        onPublishFailListener = l;
    }

    /**
     * 设置拍照完成的回调
     *
     * @param l 拍照完成的回调
     */
    @Override
    public void setOnTakePictureListener(IPolyvRTMPOnTakePictureListener l) {
        onTakePictureListener = l;
    }

    /**
     * 设置 回调sessionId 的回调
     *
     * @param l 回调sessionId监听
     */
    @Override
    public void setOnCallbackSessionIdListener(IPolyvRTMPOnCallbackSessionIdListener l) {
        // One listener serves both outcomes: callOnCallbackSessionIdListenerOnSuccess and
        // callOnCallbackSessionIdListenerOnFailure both read this field.
        onCallbackSessionIdListener = l;
    }

    /**
     * The outer null check avoids posting a Runnable when nobody listens; the field is read again
     * inside run, so the listener present when the Runnable runs decides, e.g. if clearListener is
     * called in between, onPrepared is never called.
     */
    protected void callOnPreparedListener() {
        if (onPreparedListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared();
                    }
                }
            });
        }
    }

    /**
     * errorReason is captured when posting and passed unchanged to the listener, with the same
     * re-check when the Runnable runs as in callOnPreparedListener.
     */
    protected void callOnErrorListener(final PolyvRTMPErrorReason errorReason) {
        if (onErrorListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onErrorListener != null) {
                        onErrorListener.onError(errorReason);
                    }
                }
            });
        }
    }

    protected void callOnOpenCameraSuccessListener() {
        if (onOpenCameraSuccessListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onOpenCameraSuccessListener != null) {
                        onOpenCameraSuccessListener.onSuccess();
                    }
                }
            });
        }
    }

    protected void callOnCameraChangeListener() {
        if (onCameraChangeListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onCameraChangeListener != null) {
                        onCameraChangeListener.onChange();
                    }
                }
            });
        }
    }

    protected void callOnLivingStartSuccessListener() {
        if (onLivingStartSuccessListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onLivingStartSuccessListener != null) {
                        onLivingStartSuccessListener.onSuccess();
                    }
                }
            });
        }
    }

    protected void callOnDisconnectionListener() {
        if (onDisconnectionListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onDisconnectionListener != null) {
                        onDisconnectionListener.onDisconnection();
                    }
                }
            });
        }
    }

    protected void callOnPublishFailListener() {
        if (onPublishFailListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onPublishFailListener != null) {
                        onPublishFailListener.onPublishFail();
                    }
                }
            });
        }
    }

    /**
     * The Bitmap reference is captured when posting, so the listener later receives that same
     * object; any change made to it before the Runnable runs is what the listener sees.
     */
    protected void callOnTakePictureListener(final Bitmap bitmap) {
        if (onTakePictureListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onTakePictureListener != null) {
                        onTakePictureListener.onTakePicture(bitmap);
                    }
                }
            });
        }
    }

    /**
     * sessionId is captured at call time and passed as it is, with no check for null.
     */
    protected void callOnCallbackSessionIdListenerOnSuccess(final String sessionId) {
        if (onCallbackSessionIdListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onCallbackSessionIdListener != null) {
                        onCallbackSessionIdListener.onSuccess(sessionId);
                    }
                }
            });
        }
    }

    /**
     * Reports failure with no argument through the same listener that receives successes.
     */
    protected void callOnCallbackSessionIdListenerOnFailure() {
        if (onCallbackSessionIdListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (onCallbackSessionIdListener != null) {
                        onCallbackSessionIdListener.onFailure();
                    }
                }
            });
        }
    }

    /**
     * Nulls all nine listeners, so Runnables already posted still run but find null fields and do
     * nothing; the delegate is left untouched, and listeners can be set again afterwards.
     */
    protected void clearListener() {
        onPreparedListener = null;
        onErrorListener = null;
        onOpenCameraSuccessListener = null;
        onCameraChangeListener = null;
        onLivingStartSuccessListener = null;
        onDisconnectionListener = null;
        onPublishFailListener = null;
        onTakePictureListener = null;
        onCallbackSessionIdListener = null;
    }
}
