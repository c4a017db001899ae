package com.taltenex.xr.sdk.listener;

import android.hardware.HardwareBuffer;

/**
 * 帧刷新的监听器
 */
public interface FrameEventListener {
    /**
     * 当获取到新的一帧时回调
     *
     * @param frame 当前帧的图像
     */
    void onFrameUpdate(HardwareBuffer frame, long timestamp, long exposure);
}
