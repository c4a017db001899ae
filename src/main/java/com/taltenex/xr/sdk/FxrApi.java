/*
 * Wraps a native XR device layer in one process-wide object, adding Java-side listener lists and
 * device-info helpers around it. Each event kind keeps its own listener list. Adding the first
 * listener asks the native layer to start that callback type, and removing the last one asks it to
 * stop. The private ...Callback methods pass each event to every listener while holding the
 * instance lock. The Solution helpers all work the same way: they fetch a fresh FXRDeviceInfo
 * through the native FetchDeviceInfo and return false or -1 when it is null. initAndroid hands the
 * Context to the native InitJNI, and uninitAndroid only calls StopXR.
 */
package com.taltenex.xr.sdk;

import android.content.Context;
import android.hardware.HardwareBuffer;

import androidx.annotation.NonNull;

import com.taltenex.xr.sdk.base.FXRDeviceInfo;
import com.taltenex.xr.sdk.base.FXRPoseInfo;
import com.taltenex.xr.sdk.base.FXRStateEvent;
import com.taltenex.xr.sdk.base.FXRVec2f;
import com.taltenex.xr.sdk.exception.RuntimeLoadException;
import com.taltenex.xr.sdk.exception.VersionCheckException;
import com.taltenex.xr.sdk.listener.FrameEventListener;
import com.taltenex.xr.sdk.listener.IMUEventListener;
import com.taltenex.xr.sdk.listener.StateEventListener;
import com.taltenex.xr.sdk.listener.VsyncEventListener;
import com.taltenex.xr.sdk.listener.XRLifecycleListener;
import com.taltenex.xr.sdk.utils.MathUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract, so the instance comes from FxrApiFactory rather than from a constructor here; the
 * listener lists and every native call belong to that one instance.
 */
public abstract class FxrApi {
    /**
     * Cached instance; it is null until the first Get call and is assigned nowhere else.
     */
    static private FxrApi gApi;
    static public FxrApi Get()
    {
        // Created on the first call only; every later call returns the same object, and nothing
        // here clears it, so it outlives uninitAndroid.
        if(gApi == null)
        {
            gApi = FxrApiFactory.obtain();
        }

        return gApi;
    }

    //////////////////////////////////////////////// 生命周期监听 begin //////////////////////////////
    protected final List<XRLifecycleListener> mLifecycleListenerList = new ArrayList<>();

    /**
     * 注册XR运行生命周期监听器
     *
     * @param listener 监听器
     * @return 返回true代表注册成功
     */
    public synchronized boolean registerLifecycleListener(@NonNull final XRLifecycleListener listener) {
        // contains uses equals, so adding an equal listener again returns false. Unlike the other
        // lists, adding the first lifecycle listener makes no native RegisterCallback call.
        // Nothing in this class iterates this list; the field is protected, so a subclass can.
        if (mLifecycleListenerList.contains(listener)) return false;
        mLifecycleListenerList.add(listener);
        return true;
    }

    /**
     * 注销XR运行生命周期监听器
     *
     * @param listener 监听器
     * @return 返回true代表注销成功
     */
    public synchronized boolean unregisterLifecycleListener(@NonNull final XRLifecycleListener listener) {
        // Returns false for a listener that was never added; removal makes no native call either.
        if (!mLifecycleListenerList.contains(listener)) return false;
        mLifecycleListenerList.remove(listener);
        return true;
    }
    //////////////////////////////////////////////// 生命周期监听 end ////////////////////////////////

    //////////////////////////////////////////////// 传感器数据监听 begin //////////////////////////////
    private final List<IMUEventListener> mIMUEventListenerList = new ArrayList<>();

    public synchronized boolean registerIMUEventListener(@NonNull IMUEventListener listener)
    {
        // Adding the same listener a second time returns false and leaves the native callback
        // state unchanged.
        if(mIMUEventListenerList.contains(listener))
            return false;

        // The emptiness check runs before the add, so only the change from zero to one listener
        // registers the native IMU callback. Example: adding A then B calls RegisterCallback once,
        // when A is added.
        if(mIMUEventListenerList.isEmpty())
        {
            RegisterCallback(FxrConstant.EventCallbackType.IMUEvent);
        }
        mIMUEventListenerList.add(listener);

        return true;
    }

    public synchronized boolean unregisterIMUEventListener(@NonNull IMUEventListener listener)
    {
        if(!mIMUEventListenerList.contains(listener))
            return false;

        // Removing first and then testing for emptiness unregisters the native IMU callback
        // exactly when the last listener leaves. Example: removing B then A unregisters only when
        // A is removed.
        mIMUEventListenerList.remove(listener);

        if(mIMUEventListenerList.isEmpty())
        {
            UnRegisterCallback(FxrConstant.EventCallbackType.IMUEvent);
        }

        return true;
    }
    /**
     * Private, and not called from Java in this class. It holds the instance lock for the whole
     * loop, so register and unregister calls on other threads wait until every listener has
     * returned. The same acc, gyro and mag arrays are handed to each listener in turn.
     */
    private synchronized void IMUEventCallback(float[] acc, float[] gyro, float[] mag, long timeInNs)
    {
        for(IMUEventListener callback : mIMUEventListenerList)
        {
            callback.onSensorChanged(acc, gyro, mag, timeInNs);
        }
    }
    //////////////////////////////////////////////// 传感器数据监听 end //////////////////////////////

    //////////////////////////////////////////////// 系统状态监听 begin ///////////////////////////////
    private final List<StateEventListener> mStateEventListenerList = new ArrayList<>();

    public synchronized boolean registerStateEventListener(@NonNull StateEventListener listener)
    {
        if(mStateEventListenerList.contains(listener))
            return false;

        // Same first-listener rule as the IMU list, using the StateEvent callback type.
        if(mStateEventListenerList.isEmpty())
        {
            RegisterCallback(FxrConstant.EventCallbackType.StateEvent);
        }

        mStateEventListenerList.add(listener);

        return true;
    }

    public synchronized boolean unregisterStateEventListener(@NonNull StateEventListener listener)
    {
        if(!mStateEventListenerList.contains(listener))
            return false;

        mStateEventListenerList.remove(listener);

        // The last listener to leave unregisters the StateEvent callback.
        if(mStateEventListenerList.isEmpty())
        {
            UnRegisterCallback(FxrConstant.EventCallbackType.StateEvent);
        }

        return true;
    }

    /**
     * Dispatches on an FXRStateEvent code. The switch sits inside the loop, so each listener gets
     * exactly one handler call for the event. A code with no case, for example STATE_IMU_ON,
     * reaches default and nothing is called.
     */
    private synchronized void StateEventCallback(int state, long timestamp, Object msg)
    {
        for(StateEventListener callback : mStateEventListenerList)
        {
            switch (state)
            {
                case FXRStateEvent.STATE_DEVICE_CONNECTED:
                    callback.onGlassPlug();
                    break;
                case FXRStateEvent.STATE_DEVICE_DISCONNECTED:
                    callback.onGlassUnplug();
                    break;
                case FXRStateEvent.STATE_VOLUME_CHANGED:
                    callback.onVolumeChanged();
                    break;
                case FXRStateEvent.STATE_WHEEL_KEY3_PRESSED:
                    callback.onRightButtonClicked();
                    break;
                case FXRStateEvent.STATE_WHEEL_KEY3_LONG_PRESSED:
                    callback.onRightButtonLongClicked();
                    break;
                case FXRStateEvent.STATE_WHEEL_KEY3_DOUBLE_PRESSED:
                    callback.onRightButtonDoubleClicked();
                    break;
                case FXRStateEvent.STATE_GLASS_SLEEP:
                    callback.onGlassSleep();
                    break;
                case FXRStateEvent.STATE_GLASS_WAKEUP:
                    callback.onGlassWakeup();
                    break;
                case FXRStateEvent.STATE_AUDIO_MODE_CHANGED:
                    callback.onAudioModeChanged();
                    break;
                case FXRStateEvent.STATE_PANEL_LUMINANCE_CHANGED:
                    callback.onLuminanceChanged();
                    break;
                case FXRStateEvent.STATE_MAG_NEED_CALIBRATE:
                    callback.onMagNeedCalibrate();
                    break;
                // Only this code reads msg, casting it to FXRDeviceInfo; every other code ignores
                // msg.
                case FXRStateEvent.STATE_DEVICEINFO_RESPONSE_ARRIVED:
                    callback.onDeviceInfoResponseArrived((FXRDeviceInfo) msg);
                    break;
                default:
                    break;
            }
        }
    }
    //////////////////////////////////////////////// 系统状态监听 end ///////////////////////////////

    //////////////////////////////////////////////// Vsync监听 begin /////////////////////////////////
    private final List<VsyncEventListener> mVsyncEventListenerList = new ArrayList<>();

    public synchronized boolean registerVsyncEventListener(@NonNull VsyncEventListener listener)
    {
        if(mVsyncEventListenerList.contains(listener))
            return false;

        // Same first-listener rule, using the VsyncEvent callback type.
        if(mVsyncEventListenerList.isEmpty())
        {
            RegisterCallback(FxrConstant.EventCallbackType.VsyncEvent);
        }
        mVsyncEventListenerList.add(listener);

        return true;
    }

    public synchronized boolean unregisterVsyncEventListener(@NonNull VsyncEventListener listener)
    {
        if(!mVsyncEventListenerList.contains(listener))
            return false;

        mVsyncEventListenerList.remove(listener);

        if(mVsyncEventListenerList.isEmpty())
        {
            UnRegisterCallback(FxrConstant.EventCallbackType.VsyncEvent);
        }

        return true;
    }
    /**
     * Carries no data; listeners learn only that a vsync event arrived, under the same lock as the
     * other callbacks.
     */
    private synchronized void VsyncEventCallback()
    {
        for(VsyncEventListener callback : mVsyncEventListenerList)
        {
            callback.onVsyncChanged();
        }
    }
    //////////////////////////////////////////////// Vsync监听 end ///////////////////////////////////

    //////////////////////////////////////////////// Frame监听 begin /////////////////////////////////
    private final List<FrameEventListener> mFrameEventListener = new ArrayList<>();
    /**
     * Deprecated
     */
    @Deprecated
    public synchronized boolean RegisterFrameEventListener(@NonNull FrameEventListener listener)
    {
        if(mFrameEventListener.contains(listener))
            return false;

        // The deprecated frame list follows the same first-in and last-out native registration
        // rule, using FrameEvent.
        if(mFrameEventListener.isEmpty())
        {
            RegisterCallback(FxrConstant.EventCallbackType.FrameEvent);
        }

        mFrameEventListener.add(listener);

        return true;
    }
    /**
     * Deprecated
     */
    @Deprecated
    public synchronized boolean UnRegisterFrameEventListener(@NonNull FrameEventListener listener)
    {
        if(!mFrameEventListener.contains(listener))
            return false;

        mFrameEventListener.remove(listener);

        if(mFrameEventListener.isEmpty())
        {
            UnRegisterCallback(FxrConstant.EventCallbackType.FrameEvent);
        }
        return true;
    }
    /**
     * Deprecated
     */
    @Deprecated
    private synchronized void FrameEventCallback(HardwareBuffer buffer, long timestamp, long exposure)
    {
        // The same HardwareBuffer object goes to every listener; this method neither closes it nor
        // keeps it.
        for(FrameEventListener callback : mFrameEventListener)
        {
            callback.onFrameUpdate(buffer, timestamp, exposure);
        }
    }

    //////////////////////////////////////////////// Frame监听 end ///////////////////////////////////

    //////////////////////////////////////////////// Solution APIs Tool begin ///////////////////////////////////
    /**
     * 是否支持白噪音功能，true支持，false不支持
     */
    public boolean supportWhisper()
    {
        // The answer depends on the device type byte alone: one of the four types below gives
        // true, and any other type or null device info gives false. supportLuminanceAdjustment and
        // supportAudioAdjustment repeat this exact set, so a change to the set has to be made in
        // all three.
        boolean isSupport = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            byte deviceType = deviceInfo.GetDeviceType();
            if(deviceType == FXRDeviceInfo.DEVICE_ARIES1p5_SEEYA
                    || deviceType == FXRDeviceInfo.DEVICE_ARIES1p5_SONY
                    || deviceType == FXRDeviceInfo.DEVICE_ARIES1p8
                    || deviceType == FXRDeviceInfo.DEVICE_TAURUS)
                isSupport = true;
        }

        return isSupport;
    }

    /**
     * 是否支持亮度调整功能，true支持，false不支持
     */
    public boolean supportLuminanceAdjustment()
    {
        // Same device-type set as supportWhisper.
        boolean isSupport = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            byte deviceType = deviceInfo.GetDeviceType();
            if(deviceType == FXRDeviceInfo.DEVICE_ARIES1p5_SEEYA
                    || deviceType == FXRDeviceInfo.DEVICE_ARIES1p5_SONY
                    || deviceType == FXRDeviceInfo.DEVICE_ARIES1p8
                    || deviceType == FXRDeviceInfo.DEVICE_TAURUS)
                isSupport = true;
        }

        return isSupport;
    }

    /**
     * 是否支持设置扬声器开关，true支持，false不支持
     */
    public boolean supportAudioAdjustment()
    {
        boolean isSupport = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            byte deviceType = deviceInfo.GetDeviceType();
            if(deviceType == FXRDeviceInfo.DEVICE_ARIES1p5_SEEYA
                    || deviceType == FXRDeviceInfo.DEVICE_ARIES1p5_SONY
                    || deviceType == FXRDeviceInfo.DEVICE_ARIES1p8
                    || deviceType == FXRDeviceInfo.DEVICE_TAURUS)
                isSupport = true;
        }

        return isSupport;
    }

    /**
     * 是否支持静音功能，true支持，false不支持
     */
    public boolean supportMuteMode()
    {
        boolean isSupport = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            // Both conditions are needed: DEVICE_ARIES and a firmware version at or above the
            // number in the code. A DEVICE_ARIES with lower firmware returns false.
            if(deviceInfo.GetDeviceType() == FXRDeviceInfo.DEVICE_ARIES
            && deviceInfo.GetFirmwareVersion() >= 20230331)
                isSupport = true;
        }

        return isSupport;
    }

    /**
     * 是否静音弹窗，true弹窗，false不弹窗
     */
    public boolean promptMuteMode()
    {
        boolean isPrompt = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            // Unlike supportMuteMode there is no firmware check, so every DEVICE_ARIES prompts,
            // even one for which supportMuteMode is false.
            if(deviceInfo.GetDeviceType() == FXRDeviceInfo.DEVICE_ARIES)
                isPrompt = true;
        }

        return isPrompt;
    }

    /**
     * 获取静音状态，true已静音，false未静音
     */
    public boolean getMuteModeState()
    {
        boolean isMuteModeOn = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
            isMuteModeOn = deviceInfo.GetMuteModeState();

        return isMuteModeOn;
    }

    /**
     * 是否支持120fps, true支持，false不支持
     */
    public boolean support120fps()
    {
        boolean support120fps = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            // A narrower set than supportWhisper: only these two types.
            if(deviceInfo.GetDeviceType() == FXRDeviceInfo.DEVICE_ARIES1p8
                    || deviceInfo.GetDeviceType() == FXRDeviceInfo.DEVICE_TAURUS)
                support120fps = true;
        }

        return support120fps;
    }

    /**
     * 是否处于白噪音模式
     */
    public boolean isWhisperMode()
    {
        boolean isWhisperMode = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
            isWhisperMode = deviceInfo.GetWhisper();
        return isWhisperMode;
    }

    /**
     * 眼镜是否唤醒，true已唤醒，false未唤醒
     */
    public boolean isWakeup()
    {
        boolean isWakeup = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            isWakeup = deviceInfo.GetWakeup();
        }

        return isWakeup;
    }

    /**
     * 获取最大音量
     */
    public int getAudioMaxVolume()
    {
        // -1 marks missing device info, which keeps it apart from a real volume of 0.
        int maxVolume = -1;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            maxVolume = deviceInfo.GetMaxVolume();
        }

        return maxVolume;
    }

    /**
     * 获取当前音量
     */
    public int getAudioVolume()
    {
        int curVolume = -1;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            curVolume = deviceInfo.GetCurVolume();
        }

        return curVolume;
    }

    /**
     * 获取亮度最大数值
     */
    public int getMaxLuminance()
    {
        // Same -1 fallback as the volume getters.
        int maxLuminance = -1;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            maxLuminance = deviceInfo.GetMaxLuminance();
        }

        return maxLuminance;
    }

    /**
     * 获取当前亮度
     */
    public int getLuminance()
    {
        int curLuminance = -1;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            curLuminance= deviceInfo.GetCurLuminance();
        }

        return curLuminance;
    }

    /**
     * 获取P-Sensor当前状态
     */
    public boolean getPSensorState()
    {
        // false covers both a reported false state and missing device info, and callers cannot
        // tell the two apart.
        boolean psensorState = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            psensorState = deviceInfo.GetPSensorState();
        }

        return psensorState;
    }

    /**
     * 设置是否开启P-Sensor检测
     */
    public boolean setPSensorState(boolean state)
    {
        // Maps true to 1 and false to 0 for the native call. It returns true whatever the native
        // side does, so the result carries no success information.
        EnablePSensorDetect(state ? (byte) 0x01:(byte)0x00);
        return true;
    }

    /**
     * 获取当前屏帧率
     */
    public int getPanelFrameRate()
    {
        int panelFrameRate = -1;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            panelFrameRate = deviceInfo.GetPanelFrameRate();
        }

        return panelFrameRate;
    }

    /**
     * 获取当前显示模式
     */
    public boolean getDisplayMode()
    {
        boolean displayMode = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            displayMode = deviceInfo.GetDisplayMode();
        }

        return displayMode;
    }

    /**
     * 是否支持显示颜色调节
     */
    public boolean supportPanelColorAdjust()
    {
        boolean supportPanelColorAdjust = false;
        FXRDeviceInfo deviceInfo = FetchDeviceInfo();
        if(deviceInfo != null)
        {
            supportPanelColorAdjust = deviceInfo.SupportPanelColorAdjust();
        }

        return supportPanelColorAdjust;
    }

    /**
     * 获取相机到渲染的变换矩阵
     */
    public float[][] getRenderFromCamera(FxrConstant.FXREye targetEye)
    {
        float T_render_cam[];
        // Any eye other than kLeft, including null, reads the right-eye configuration.
        if(targetEye == FxrConstant.FXREye.kLeft)
        {
            // Assumes the configuration value is a float array with at least seven entries.
            T_render_cam = (float[]) GetConfiguration("TLeftRenderCamera");
        }else
        {
            T_render_cam = (float[]) GetConfiguration("TRightRenderCamera");
        }
        // Moves element 3 to the front, giving the order the array name marks as w, x, y, z;
        // elements 4 to 6 form the translation. Example: stored {a,b,c,d,t1,t2,t3} becomes
        // quaternion {d,a,b,c} and translation {t1,t2,t3}.
        float[] M_qwxyz_T = {T_render_cam[3], T_render_cam[0], T_render_cam[1], T_render_cam[2]};
        float[] M_t = {T_render_cam[4], T_render_cam[5], T_render_cam[6]};
        // MathUtil combines the rotation and translation into the returned two-dimensional matrix.
        return MathUtil.toTransformMatrix(M_qwxyz_T, M_t);
    }

    /**
     * 获取渲染的内参
     */
    public float[][] getRenderInstriParameters(FxrConstant.FXREye targetEye)
    {
        float[] P_render;
        if(targetEye == FxrConstant.FXREye.kLeft)
        {
            // Uses the same eye rule as getRenderFromCamera; the raw float array goes to
            // MathUtil.toKMatrix without change.
            P_render = (float[]) GetConfiguration("LeftRenderProjectionMatrix");
        }else
        {
            P_render = (float[]) GetConfiguration("RightRenderProjectionMatrix");
        }

        return MathUtil.toKMatrix(P_render);
    }

    /**
     * 获取相机内参
     */
    public float[] getCameraInstriParameters()
    {
        // The values are fixed in the code and not read from the device or the configuration. Each
        // call builds a fresh array, so a caller that changes it affects no one else.
        float[] instrics = new float[4];
        instrics[0] = 376.6860f;
        instrics[1] = 376.1188f;
        instrics[2] = 319.3743f;
        instrics[3] = 241.3550f;

        return instrics;
    }

    /*
     * 角点投影
     * @param corners: 4个角点
     * @param resolution : Image w x h
     * @param halfsize 标记尺寸
     * @return 8组 u, v
     */
    public FXRVec2f[] CornersProjection(FXRVec2f[] corners, FXRVec2f resolution, float halfsize)
    {
        // Packs the corners as x, y pairs in order. corners must hold at least four entries, and
        // only the first four are read.
        float[] corners4x2 = new float[8];
        corners4x2[0] = corners[0].x;
        corners4x2[1] = corners[0].y;
        corners4x2[2] = corners[1].x;
        corners4x2[3] = corners[1].y;
        corners4x2[4] = corners[2].x;
        corners4x2[5] = corners[2].y;
        corners4x2[6] = corners[3].x;
        corners4x2[7] = corners[3].y;

        float[] imageRes = new float[2];
        imageRes[0] = resolution.x;
        imageRes[1] = resolution.y;
        // Calls the private native overload. Its result must hold at least 16 floats, read as
        // eight consecutive u, v pairs.
        float[] resultArray = CornersProjection(corners4x2, imageRes, halfsize);
        // Example: resultArray {u0,v0,u1,v1,...} gives result[0]=(u0,v0) and result[1]=(u1,v1), up
        // to result[7] from indices 14 and 15.
        FXRVec2f result[] = new FXRVec2f[8];
        result[0] = new FXRVec2f(resultArray[0], resultArray[1]);
        result[1] = new FXRVec2f(resultArray[2], resultArray[3]);
        result[2] = new FXRVec2f(resultArray[4], resultArray[5]);
        result[3] = new FXRVec2f(resultArray[6], resultArray[7]);
        result[4] = new FXRVec2f(resultArray[8], resultArray[9]);
        result[5] = new FXRVec2f(resultArray[10], resultArray[11]);
        result[6] = new FXRVec2f(resultArray[12], resultArray[13]);
        result[7] = new FXRVec2f(resultArray[14], resultArray[15]);

        return result;
    }
    //////////////////////////////////////////////// Solution APIs Tool end ///////////////////////////////////


    /**
     * 初始化Android接口
     */
    public boolean initAndroid(Context context) throws RuntimeException, RuntimeLoadException, VersionCheckException {

        // Returns whatever InitJNI returns. The exceptions declared here can only come from that
        // native call.
        return InitJNI(context);
    }
    /**
     * 释放Android接口
     */
    public void uninitAndroid() {
        // Only stops XR; registered listeners and the instance cached by Get stay in place.
        StopXR();
    }

    private native boolean InitJNI(Context context);
    /**
     * Takes one of the FxrConstant.EventCallbackType values. It is called only from the register
     * methods, when a list goes from empty to one listener.
     */
    private native void RegisterCallback(int CallbackType);
    private native void UnRegisterCallback(int CallbackType);
    public native void SetConfiguration(String key, Object value);
    public native Object GetConfiguration(String key);
    public native void StartXR();
    public native void StopXR();
    public native void SwitchTo2DMode();
    public native void SwitchTo3DMode();
    public native void OpenIMU();
    public native void CloseIMU();
    public native void SetAudioMode(byte mode);
    public native void SetAudioVolume(byte volume);
    public native void DisableWheelKeySideBySide(byte disable);
    public native void SaveSettings();
    public native FXRDeviceInfo AcquireDeviceInfoSync(int infoType);
    public native void AcquireDeviceInfo();
    public native void PanelPowerOn();
    public native void PanelPowerOff();
    public native void PanelPowerSwap();
    public native void PanelLuminanceSet(byte value);
    public native void PanelLuminanceSave();
    public native void PanelFrameRateSet(byte frameRate);
    public native void ResetSettings();
    public native void SwitchSideBySide();
    public native void EnableAudio(byte enable, byte percentage);
    /**
     * Private; reached only through setPSensorState, which passes 1 or 0.
     */
    private native void EnablePSensorDetect(byte enable);


    public native void EnableAudioPersistence(byte enable);

    public native void RebootAndBootloader();

    public native void PanelColorParmsAdjust(int op, byte value);

    public native int QueryRuntimeState(int eumRuntimeState);

    /**
     * Every Solution helper calls this again, so each helper call makes its own native call and
     * sees the current native state.
     */
    public native FXRDeviceInfo FetchDeviceInfo();

    public native void RecenterHeadTracker();

    /**
     * The no-argument form passes 0 as the timestamp.
     */
    public FXRPoseInfo GetHeadTrackerPose() { return GetHeadTrackerPose(0); }
    public native FXRPoseInfo GetHeadTrackerPose(long timestampInNs);

    /**
     * 获取头部追踪状态
     **/
    public native int GetHeadTrackerStatus();
    public native FXRPoseInfo GetHeadTrackerPose9X();
    public native float GetNineAxisAzimuth();

    public native float GetMagFieldStrength();
    public native int GetMagSensorAccuracy();
    public native FXRPoseInfo GetMobileTrackerPose();

    /**
     * Deprecated
     */
    @Deprecated
    public native void OpenCamera();
    @Deprecated
    public native void OpenMaxResCamera();
    /**
     * Deprecated
     */
    @Deprecated
    public native void CloseCamera();
    /**
     * Deprecated
     */
    @Deprecated
    public native HardwareBuffer GetLatestBuffer();
    /**
     * Deprecated
     */
    @Deprecated
    public native byte[] GetLatestFrame();

    /**
     * 3D--2D投影
     * @param status query 状态
     * @param point 3d点，每3个float为一个点
     * @param num 3d点个数
     * @return 投影结果
     */
    public native float[] Projection(int status , float[] point, int num);

    /**
     * Private; the public FXRVec2f overload packs its arguments and unpacks the 16-float result.
     */
    private native float[] CornersProjection(float[] corners4x2, float[] resolution, float halfsize);

    //////////////////////////////////////////////// Camera  begin ///////////////////////////////////
    /**
     * @brief Open a specific camera device
     * @param cameraId Camera ID to open
     * @return DeviceHandle
     */
    public native long openCameraDevice(String cameraId);

    /**
     * @brief Close camera device and release resources
     * @param deviceHandle Device handle returned by OpenCameraDevice
     * @return status
     */
    public native int closeCameraDevice(long deviceHandle);

    /**
     * @brief Start a preview channel with default parameters
     * @param deviceHandle Device handle from OpenCameraDevice
     * @param width Preview width
     * @param height Preview height
     * @param streamCallback Stream callback
     * @return ChannelHandle
     */
    public native long startPreviewChannel(long deviceHandle, int width, int height, int fps, Object streamCallback);

    /**
     * @brief Start a preview channel with custom parameters
     * @param deviceHandle Device handle from OpenCameraDevice
     * @param width Preview width
     * @param height Preview height
     * @param keys Parameter keys array
     * @param values Parameter values array
     * @param cycles Operation cycles
     * @param streamCallback Stream callback
     * @return ChannelHandle
     */
    public native long startPreviewChannelWithParameters(long deviceHandle, int width, int height, int fps, int format, int[] keys,
                                                         long[][] values, long cycles, Object streamCallback);

    /**
     * @brief Stop a preview channel
     * @param deviceHandle Device handle from OpenCameraDevice
     * @param channelHandle Channel handle from StartPreview
     * @return status
     */
    public native int stopPreviewChannel(long deviceHandle, long channelHandle);

    /**
     * @brief Take a picture with default parameters
     * @param deviceHandle Device handle from OpenCameraDevice
     * @param width Image width
     * @param height Image height
     * @param jpegQuality JPEG quality
     * @param pictureCallback Picture callback
     * @return status
     */
    public native int takePicture(long deviceHandle, int width, int height, int jpegQuality, Object pictureCallback);

    /**
     * @brief Take a picture with custom parameters
     * @param deviceHandle Device handle from OpenCameraDevice
     * @param width Image width
     * @param height Image height
     * @param jpegQuality JPEG quality
     * @param keys Parameter keys array
     * @param values Parameter values array
     * @param cycles Operation cycles
     * @param pictureCallback Picture callback
     * @return status
     */
    public native int takePictureWithParameters(long deviceHandle, int width, int height, int jpegQuality, int[] keys,
                                                long[][] values, long cycles, Object pictureCallback);

    /**
     * @brief Get the list of cameras
     * @return Array of camera IDs
     */
    public native String[] getCameraList();

    /**
     * @brief Get the list of supported resolutions
     * @return Array of resolutions
     */
    public native int[] getSupportedResolutions(String cameraId);

    /**
     * @brief Get the orientation of the camera
     * @return Orientation
     */
    public native int getOrientation(String cameraId);
    //////////////////////////////////////////////// Camera  end ///////////////////////////////////
}
