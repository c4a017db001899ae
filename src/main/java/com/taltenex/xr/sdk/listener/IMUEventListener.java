package com.taltenex.xr.sdk.listener;

/**
 * 传感器数据监听器
 */
public interface IMUEventListener {
    /**
     * 传感器数据的发送接口
     *
     * @param accelerometer 加速度数据X/Y/Z
     * @param gyro 陀螺仪数据X/Y/Z
     * @param magnetometer 地磁数据
     * @param timeStamp 数据的时间戳
     */
    void onSensorChanged(float[] accelerometer, float[] gyro, float[] magnetometer, long timeStamp);
}
