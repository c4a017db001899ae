/*
 * Groups constants shared across the SDK: a log tag, a USB permission action, runtime state query
 * kinds, native event callback types, eye selectors and panel color adjustment operations.
 */
package com.taltenex.xr.sdk;

public interface FxrConstant {
    String LOG_TAG = "TalteNexXR";

    public final static String ACTION_USB_PERMISSION = "com.ffalcon.xr.action.USB_PERMISSION";

    interface FXRRuntimeStateType
    {
        int kDevice = 0x00;
        int kImu = 0x01;
    }

    // XR端回调函数类型
    interface EventCallbackType
    {
        /**
         * FxrApi passes these to its native RegisterCallback and UnRegisterCallback, one value per
         * listener list.
         */
        int IMUEvent = 0x00;
        int StateEvent = 0x01;
        int VsyncEvent = 0x02;
        int FrameEvent = 0x03;
    }

    enum FXREye
    {
        /**
         * FxrApi checks only for kLeft; every other value selects right-eye data.
         */
        kLeft,  // 0 代表左眼
        kRight  // 1 代表右眼
    }

    interface PanelColorAdjustOp {
        int opWhiteBalanceWx = 0x01;
        int opWhiteBalanceWy = 0x02;
        int opColorGainR = 0x03;
        int opColorGainG = 0x04;
        int opColorGainB = 0x05;
        int opColorEnhancementR = 0x06;
        int opColorEnhancementG = 0x07;
        int opColorEnhancementB = 0x08;
        int opContrast = 0x09;
        int opColorTemperature = 0x0a;
        int opHue = 0x0b;
        int opLoad = 0xf0;
        int opReset = 0xfe;
        int opSave = 0xff;
    }
}
