/*
 * Implements every StateEventListener callback as an empty method, so a subclass overrides only
 * the events it needs and the rest are ignored. Each method added to the interface needs an empty
 * stub here too, or this class will not compile.
 */
package com.taltenex.xr.sdk.listener;

import com.taltenex.xr.sdk.base.FXRDeviceInfo;

/**
 * 眼镜事件监听器的空实现，按需覆盖其中的回调
 */
public class StateEventAdapter implements StateEventListener {
    @Override
    public void onGlassPlug() {}
    @Override
    public void onGlassUnplug() {}

    @Override
    public void onGlassSleep() {}
    @Override
    public void onGlassWakeup() {}

    @Override
    public void onLuminanceChanged() {}
    @Override
    public void onVolumeChanged() {}

    @Override
    public void onRightButtonClicked() {}
    @Override
    public void onRightButtonLongClicked() {}
    @Override
    public void onRightButtonDoubleClicked() {}

    @Override
    public void onDeviceInfoResponseArrived(FXRDeviceInfo obj) {}

    @Override
    public void onAudioModeChanged() {}
    @Override
    public void onMagNeedCalibrate() {}
}
