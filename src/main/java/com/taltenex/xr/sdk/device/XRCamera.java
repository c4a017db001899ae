/*
 * Wraps one camera device, named by an ID string, behind a native handle from FxrApi and forwards
 * preview and capture requests for that handle. A zero handle means the device is not open. open()
 * fills it, close() clears it, and every request method checks it first, so open() must succeed
 * before any preview or capture call does anything. The preview and capture overloads all funnel
 * into calls that take the numeric codes of FORMAT and PROPERTY, a flag bitmask and a listener.
 * Frames and pictures then come back asynchronously through ICameraImageAvailable.
 */
package com.taltenex.xr.sdk.device;

import androidx.annotation.NonNull;

import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.listener.ICameraImageAvailable;

import java.util.Map;

/**
 * 相机服务类，打开指定相机后可进行预览及拍照，结果均通过监听器异步回调。
 * <pre>
 * XRCamera cam = new XRCamera(XRCameraHelper.getCameraList()[0]);
 * if (cam.open() != 0) return;
 * Map<XRCamera.PROPERTY, long[]> param = new ArrayMap<>();
 * param.put(XRCamera.PROPERTY.XR_CAMERA_PROPERTY_MEMORY_SOFTWARE_CROP_REGION, new long[]{-1, -1, 640, 480});
 * long handle = cam.startPreviewChannelWithParameters(1280, 1080, 30, XRCamera.FORMAT.kImageHardwareBufferRGBA32, param, XRCamera.FLAG.XR_CAMERA_FLAG_MAX_FRAMERATE_WHEN_AE_CONVERGEING,
 *         new ICameraImageAvailable() {
 *             &#64;Override
 *             public void onImageAvailable(HardwareBuffer frame, long timestamp, int width, int height) {
 *             }
 *         });
 * </pre>
 */
public class XRCamera {

    /**
     * 用于指定相机可获取的帧的内存映像的格式定义
     */
    public enum FORMAT {
        // *****************
        // AHardwareBuffer类型格式
        // *****************

        /**
         * 未定义格式
         */
        UNDEFINED(0),

        /**
         * RGB565格式，对应AHardwareBuffer类型
         */
        kImageHardwareBufferRGB565(0x1002),

        /**
         * RGBA32格式，对应AHardwareBuffer类型
         */
        kImageHardwareBufferRGBA32(0x1003),

        // *****************
        // TEXTURE类型格式
        // *****************
        /**
         * OES 纹理类型，对应的获取对象是纹理ID.
         * GL_TEXTURE_EXTERNAL_OES
         */
        kImageTextureOES(0x2001),

        // *****************
        // 内存帧类型格式
        // *****************

        /**
         * JPEG内存帧
         */
        kImageMemoryJPEG(0x3006),

        /**
         * YUV420内存帧
         */
        kImageMemoryYUV420(0x3007);

        //----------------------------------------------------
        private final int value;
        /**
         * Each constant carries the numeric code passed to FxrApi, while callers only ever handle
         * the enum.
         */
        FORMAT(int value) { this.value = value; }
        /**
         * This is private, yet the enclosing XRCamera can still call it, which is how the code
         * reaches the request methods below.
         */
        private int getValue() { return this.value; }
    }

    /**
     * 相机参数属性，每个属性的取值为long数组
     */
    public enum PROPERTY {
        /**
         * 未定义属性
         */
        UNDEFINED(0),

        /**
         * 软件裁剪区域，依次为left,top,width,height
         */
        XR_CAMERA_PROPERTY_MEMORY_SOFTWARE_CROP_REGION(0xF001);

        //----------------------------------------------------
        private final int value;
        /**
         * This follows the same pattern as FORMAT: the code, for example 0xF001 for the crop
         * region, becomes one entry of the int key array sent with a request.
         */
        PROPERTY(int value) { this.value = value; }
        private int getValue() { return this.value; }
    }

    /**
     * 4个flag选项，并且相互为不重复的bit位
     */
    public static class FLAG {
        /**
         * 默认
         */
        public static long XR_CAMERA_FLAG_DEFAULT = 0;

        /**
         * 内存帧类型自动纠正需要旋转的角度
         */
        public static long XR_CAMERA_FLAG_MEMORY_ROTATION_AUTO_CORRECT = 1 << 1;

        /**
         * AE收敛期间以最大帧率采集
         */
        public static long XR_CAMERA_FLAG_MAX_FRAMERATE_WHEN_AE_CONVERGEING = 1 << 2;

        /**
         * 不根据AE状态过滤帧
         */
        public static long XR_CAMERA_FLAG_DO_NOT_FILTER_BY_AE_STATE = 1 << 3;
    }

    /**
     * 创建相机设备
     *
     * @param id    相机ID，通过XRCameraHelper#getCameraList()获取
     */
    public XRCamera(String id) {
        // Only the ID is stored; no device is touched until open().
        mCameraID = id;
    }

    /**
     * 打开相机服务，初始化后可进行预览及拍照请求
     *
     * @return 0表示已开启，-1表示打开失败
     */
    public int open() {
        // Calling open() again on an open camera returns 0 without acquiring a second handle for
        // the same object.
        if (mHandle != 0) {
            return 0;
        }
        // A zero handle from FxrApi counts as failure, and mHandle stays 0, so the camera remains
        // unopened.
        long handle = FxrApi.Get().openCameraDevice(mCameraID);
        if (handle != 0) {
            mHandle = handle;
            return 0;
        }
        return -1;
    }

    /**
     * 销毁相机服务
     */
    public void close() {
        // Closing an unopened or already closed camera does nothing, so close() may be called
        // repeatedly.
        if (mHandle == 0) {
            return;
        }
        FxrApi.Get().closeCameraDevice(mHandle);
        // Resetting to 0 makes later requests return their not-open values and lets open() acquire
        // a fresh handle.
        mHandle = 0;
    }

    /**
     * 为相机绑定Image回调，并以指定的分辨率及格式启动预览
     *
     * @param realtimeImageAvailable    预览数据回调，启动后系统提供刷新的数据帧回调
     * @return                          相机通道ID，取值0为无效值
     */
    public long startPreviewChannel(int width, int height, FORMAT format, @NonNull ICameraImageAvailable realtimeImageAvailable) {
        // Without a handle this returns 0, the value the Javadoc names as an invalid channel ID.
        if (mHandle == 0) {
            return 0;
        }
        return FxrApi.Get().startPreviewChannel(mHandle, width, height, format.getValue(), realtimeImageAvailable);
    }

    /**
     * 为相机绑定Image回调，并以指定的分辨率、帧率、格式及参数启动预览
     *
     * @param properties                    相机属性，每个属性对应一个long数组，具体请参考XRCamera.PROPERTY
     * @param flag                          标志位，配合长整型的bitwise进行指定，可多个同时指定，具体请参考XRCamera.FLAG
     * @param realtimeImageAvailable        预览数据回调，启动后系统提供刷新的数据帧回调
     * @return                              相机通道ID，取值0为无效值
     */
    public long startPreviewChannelWithParameters(int width, int height, int rate, FORMAT format, Map<XRCamera.PROPERTY, long[]> properties, long flag, @NonNull ICameraImageAvailable realtimeImageAvailable) {
        if (mHandle == 0) {
            return 0;
        }
        // Both arrays stay null when no properties are given, and they are passed to FxrApi that
        // way, which the shorter overloads rely on.
        int[] keys = null;
        long[][] values = null;

        // The map becomes two parallel arrays: keys[i] holds the PROPERTY code and values[i] its
        // long array, in the map's iteration order. One crop-region entry {-1,-1,640,480} gives
        // keys {0xF001} and values {{-1,-1,640,480}}.
        if (properties != null && !properties.isEmpty()) {
            int index = 0;
            keys = new int[properties.size()];
            values = new long[properties.size()][];

            for (Map.Entry<XRCamera.PROPERTY, long[]> entry : properties.entrySet()) {
                keys[index] = entry.getKey().getValue();
                // The caller's long[] reference itself is placed here; this code makes no copy.
                values[index] = entry.getValue();
                index++;
            }
        }

        // flag passes through untouched, so combine FLAG values with bitwise OR:
        // MEMORY_ROTATION_AUTO_CORRECT | MAX_FRAMERATE_WHEN_AE_CONVERGEING is 2 | 4 = 6.
        return FxrApi.Get().startPreviewChannelWithParameters(mHandle, width, height, rate, format.getValue(), keys, values, flag, realtimeImageAvailable);
    }

    /**
     * 为相机绑定Image回调，并以指定的分辨率、帧率、格式及标志位启动预览
     *
     * @param flag                          标志位，配合长整型的bitwise进行指定，可多个同时指定，具体请参考XRCamera.FLAG
     * @param realtimeImageAvailable        预览数据回调，启动后系统提供刷新的数据帧回调
     * @return                              相机通道ID，取值0为无效值
     */
    public long startPreviewChannelWithParameters(int width, int height, int rate, FORMAT format, long flag, @NonNull ICameraImageAvailable realtimeImageAvailable) {
        // Delegates with null properties, so only the flag bits differ from the full overload.
        return startPreviewChannelWithParameters(width, height, rate, format, null, flag, realtimeImageAvailable);
    }

    /**
     * 为相机绑定Image回调，并以指定的分辨率、帧率及格式启动预览，使用默认标志位
     *
     * @param realtimeImageAvailable        预览数据回调，启动后系统提供刷新的数据帧回调
     * @return                              相机通道ID，取值0为无效值
     */
    public long startPreviewChannelWithParameters(int width, int height, int rate, FORMAT format, @NonNull ICameraImageAvailable realtimeImageAvailable) {
        // Uses XR_CAMERA_FLAG_DEFAULT, which is 0, meaning no flag bit is set.
        return startPreviewChannelWithParameters(width, height, rate, format, null, FLAG.XR_CAMERA_FLAG_DEFAULT, realtimeImageAvailable);
    }

    /**
     * 停止指定的预览通道
     * > defaultChannelId需使用{@link XRCamera#startPreviewChannel(int, int, XRCamera.FORMAT, ICameraImageAvailable)}或
     * > startPreviewChannelWithParameters的返回值
     *
     * @return 相机未打开时返回-1
     */
    public int stopPreviewChannel(long defaultChannelId) {
        // The preview starters report an unopened camera as 0, but stop and capture report it as
        // -1. Every other return value comes straight from FxrApi.
        if (mHandle == 0) {
            return -1;
        }
        // The channel ID is not checked here; it must come from a start call on this same camera.
        return FxrApi.Get().stopPreviewChannel(mHandle, defaultChannelId);
    }

    /**
     * 异步拍照，完成后会回调给到监听器对象
     *  @param listener     回调的监听器对象，用于异步接收拍完以后的通知
     */
    public int takePicture(int width, int height, FORMAT format, @NonNull ICameraImageAvailable listener) {
        if (mHandle == 0) {
            return -1;
        }
        // The int returned is FxrApi's result for the request; the picture itself is delivered
        // later through listener.
        return FxrApi.Get().takePicture(mHandle, width, height, format.getValue(), listener);
    }

    /**
     * 带预参数异步拍照，完成后会回调给到监听器对象
     *  @param properties       相机属性，每个属性对应一个long数组，具体请参考XRCamera.PROPERTY
     * @param flag             标志位，配合长整型的bitwise进行指定，可多个同时指定，具体请参考XRCamera.FLAG
     * @param listener         回调的监听器对象，用于异步接收拍完以后的通知
     */
    public int takePictureWithParameters(int width, int height, FORMAT format, Map<XRCamera.PROPERTY, long[]> properties, long flag, @NonNull ICameraImageAvailable listener) {
        if (mHandle == 0) {
            return -1;
        }
        // This is the same map-to-parallel-arrays conversion as in
        // startPreviewChannelWithParameters, so a change to PROPERTY handling has to be made in
        // both places.
        int[] keys = null;
        long[][] values = null;

        if (properties != null && !properties.isEmpty()) {
            int index = 0;
            keys = new int[properties.size()];
            values = new long[properties.size()][];

            for (Map.Entry<XRCamera.PROPERTY, long[]> entry : properties.entrySet()) {
                keys[index] = entry.getKey().getValue();
                values[index] = entry.getValue();
                index++;
            }
        }

        return FxrApi.Get().takePictureWithParameters(mHandle, width, height, format.getValue(), keys, values, flag, listener);
    }

    /**
     * 带预参数异步拍照，完成后会回调给到监听器对象
     *  @param flag             标志位，配合长整型的bitwise进行指定，可多个同时指定，具体请参考XRCamera.FLAG
     * @param listener     回调的监听器对象，用于异步接收拍完以后的通知
     */
    public int takePictureWithParameters(int width, int height, FORMAT format, long flag, @NonNull ICameraImageAvailable listener) {
        // Passes null properties; there is no capture overload here that also defaults the flag.
        return takePictureWithParameters(width, height, format, null, flag, listener);
    }

    /**
     * =====================================
     * private and for native
     */
    private final String mCameraID;
    /**
     * Holds the handle from openCameraDevice, with 0 meaning closed. Only open() and close()
     * change it.
     */
    private long mHandle;
}
