/*
 * Integer codes for device state notifications, grouped by range. Connection, IMU, volume, wheel
 * key, plug, luminance, audio mode and sleep/wake events sit in the low values. The device-info
 * response sits at 0x4000, and magnetometer calibration states run consecutively from 0x6000.
 */
package com.taltenex.xr.sdk.base;

public interface FXRStateEvent {
    int STATE_UNKNOWN = 0x0000;
    int STATE_DEVICE_CONNECTED = 0x0001;
    int STATE_DEVICE_DISCONNECTED = 0x0002;
    int STATE_IMU_ON = 0x0003;
    int STATE_IMU_OFF = 0x0004;
    int STATE_VOLUME_CHANGED = 0x0005;
    int STATE_WHEEL_KEY3_PRESSED = 0x0006;
    int STATE_WHEEL_KEY3_LONG_PRESSED = 0x0007;
    int STATE_WHEEL_KEY3_DOUBLE_PRESSED = 0x0008;
    int STATE_DEVICE_INTERRUPTED = 0x0009;
    int STATE_DEVICE_PLUGGED = 0x000a;
    int STATE_DEVICE_UNPLUGGED = 0x000b;
    int STATE_PANEL_LUMINANCE_CHANGED = 0x000c;
    int STATE_AUDIO_MODE_CHANGED = 0x000d;
    int STATE_GLASS_SLEEP = 0x000e;
    int STATE_GLASS_WAKEUP = 0x000f;

    int STATE_DEVICEINFO_RESPONSE_ARRIVED = 0x4000;

    //Magnetometer event
    int STATE_MAG_NEED_CALIBRATE = 0x06000;
    int STATE_MAG_DOING_CALIBRATE = 0x06001;
    int STATE_MAG_CALIBRATE_SUCCESS = 0x06002;
    int STATE_MAG_CALIBRATE_FAILED = 0x06003;
}
