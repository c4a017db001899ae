package com.taltenex.xr.sdk.listener;

import com.taltenex.xr.sdk.base.FXRDeviceInfo;

/**
 * 眼镜事件监听器
 */
public interface StateEventListener {
    /**
     * 眼镜已插入
     */
    void onGlassPlug();

    /**
     * 眼镜已拔出
     */
    void onGlassUnplug();

    /**
     * 眼镜进入休眠
     */
    void onGlassSleep();

    /**
     * 眼镜唤醒
     */
    void onGlassWakeup();

    /**
     * 亮度已改变
     */
    void onLuminanceChanged();

    /**
     * 音量已改变
     */
    void onVolumeChanged();

    /**
     * 右侧按钮被按下
     */
    void onRightButtonClicked();

    /**
     * 右侧按钮被长按
     */
    void onRightButtonLongClicked();

    /**
     * 右侧按钮被双击
     */
    void onRightButtonDoubleClicked();

    /**
     * 眼镜设备信息已获取
     * @param info 设备信息
     */
    void onDeviceInfoResponseArrived(FXRDeviceInfo info);

    /**
     * 音频模式已改变
     */
    void onAudioModeChanged();

    /**
     * 需要进行磁力计校准
     */
    void onMagNeedCalibrate();
}
