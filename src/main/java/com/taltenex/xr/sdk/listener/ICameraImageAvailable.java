package com.taltenex.xr.sdk.listener;

import android.hardware.HardwareBuffer;

import com.taltenex.xr.sdk.base.XRImage;

/**
 * 通知服务，当相机图像有新的数据可用时将被回调，请及时Copy帧
 */
public interface ICameraImageAvailable {

    /**
     * 当获取到一帧HardwareBuffer格式的相机数据时，会被调用。
     *
     * @param frame  当前帧的图像
     */
    default void onImageAvailable(HardwareBuffer frame, long timestamp, int width, int height) {}

    /**
     * 当获取到一帧OES纹理格式的相机数据时，会被调用。
     * <p>使用时请注意绑定的纹理类型。
     * TEXTURE_EXTERNAL_OES = 0x8D65
     * </p>
     *
     * @param frame  当前帧的纹理ID
     */
    default void onImageAvailable(int frame, long timestamp, int width, int height) {}

    /**
     * 当获取到一帧内存格式的相机数据时，会被调用。
     *
     * @param frame  当前帧的图像
     */
    default void onImageAvailable(XRImage frame, long timestamp, int width, int height) {}
}
