/*
 * Holds a snapshot of a pair of glasses: a device type code, firmware version, a date, display,
 * audio and sensor flags, current and maximum volume and luminance, panel frame rate, field of
 * view and panel colour parameters. Its only constructor is private and it has no setters, so
 * callers can only read it through the getters. GetTime, GetFov and GetPanelColorParams return the
 * held objects themselves, not copies, and those objects have public fields. A change made through
 * one returned object is therefore seen by every other holder of this instance.
 */
package com.taltenex.xr.sdk.base;

public class FXRDeviceInfo {
    /**
     * Byte codes to compare with GetDeviceType(). Nothing checks that deviceType holds one of
     * them.
     */
    public static final byte DEVICE_NEXTVIEWPRO = 0x20;
    public static final byte DEVICE_ARIES = 0x21;
    public static final byte DEVICE_ARIES1p5_SEEYA = 0x22;
    public static final byte DEVICE_ARIES1p5_SONY = 0x23;
    public static final byte DEVICE_ARIES1p8 = 0x24;
    public static final byte DEVICE_TAURUS = 0x30;

    /**
     * The constructor is package-private, so only code in this package can create one. Its public
     * fields stay writable by anyone who holds a reference.
     */
    public static class TIME{
        public int year;
        public int month;
        public int day;

        TIME(){};
    }

    public static class FOV{
        public float horizontalLeft;
        public float horizontalRight;
        public float verticalUp;
        public float verticalDown;

        FOV(){};
    }

    public static class PANELCOLORPARAMS{
        public int whiteBalanceWx;
        public int whiteBalanceWy;
        public int colorGainR;
        public int colorGainG;
        public int colorGainB;
        public int colorEnhancementR;
        public int colorEnhancementG;
        public int colorEnhancementB;
        public int contrast;
        public int colorTemperature;
        public int hue;

        PANELCOLORPARAMS(){};
    }

    private String glassesId;
    private byte deviceType;
    private int firmwareVersion;
    private TIME time;
    private String manufacturer;
    private boolean dpStatus;
    private boolean wakeUp;
    private boolean sideBySide;
    private boolean whisper;
    private boolean psensorState;
    private boolean psensorValid;
    private boolean lsensorValid;
    private boolean gsensorValid;
    private boolean msensorValid;
    private boolean muteMode;
    private int volume;
    private int maxVolume;
    private int luminance;
    private int maxLuminance;
    private int frameRate;
    private FOV fov;
    private PANELCOLORPARAMS panelColorParams;
    private boolean supportPanelColorAdjust;

    private FXRDeviceInfo(){};

    public byte GetDeviceType(){
        return deviceType;
    }

    public int GetFirmwareVersion(){
        return firmwareVersion;
    }

    public TIME GetTime(){
        return time;
    }

    public boolean GetDpStatus(){
        return dpStatus;
    }

    public boolean GetWakeup(){
        return wakeUp;
    }

    /**
     * Reports the sideBySide flag, so the display mode comes back as a boolean rather than as a
     * mode code.
     */
    public boolean GetDisplayMode(){
        return sideBySide;
    }

    public boolean GetWhisper(){
        return whisper;
    }

    public int GetCurVolume(){
        return volume;
    }

    public int GetMaxVolume(){
        return maxVolume;
    }

    public int GetCurLuminance(){
        return luminance;
    }

    public int GetMaxLuminance(){
        return maxLuminance;
    }

    public String GetDeviceID(){
        return glassesId;
    }

    public FOV GetFov(){
        return fov;
    }

    public int GetPanelFrameRate(){
        return frameRate;
    }

    public boolean GetPSensorState(){
        return psensorState;
    }

    public boolean GetMuteModeState(){
        return muteMode;
    }

    /**
     * Returns the shared object, so a caller that edits its fields changes what later calls
     * return.
     */
    public PANELCOLORPARAMS GetPanelColorParams(){
        return panelColorParams;
    }

    public boolean SupportPanelColorAdjust() {return supportPanelColorAdjust;}

}
