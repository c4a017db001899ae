/*
 * Static queries to FxrApi that are used before an XRCamera exists. The IDs from getCameraList
 * feed the XRCamera constructor, and resolutions arrive as a flat int array that is regrouped into
 * SIZE pairs.
 */
package com.taltenex.xr.sdk.device;

import com.taltenex.xr.sdk.FxrApi;

public class XRCameraHelper {
    public static class SIZE {
        /**
         * The constructor is private, so only this helper creates SIZE objects; their fields are
         * public and mutable.
         */
        private SIZE(int _w, int _h) {
            this.width = _w;
            this.height = _h;
        }
        public int width;
        public int height;
    }

    /**
     * 获取当前设备上已经识别的相机设备列表
     *
     * @return 相机的设备ID列表
     */
    public static String[] getCameraList() {
        return FxrApi.Get().getCameraList();
    }

    /**
     * 获取相机支持的所有分辨率
     *
     * @param cameraID                   相机ID
     * @return                              相机可支持的分辨率列表，获取失败时返回null
     */
    public static SIZE[] getSupportedResolutions(String cameraID) {
        int[] array = FxrApi.Get().getSupportedResolutions(cameraID);
        if (array != null) {
            // The array alternates width and height, so {1280,720,640,480} gives two SIZE entries.
            // An odd trailing value is dropped by the integer division.
            int cnt = array.length / 2;
            SIZE[] list = new SIZE[cnt];
            for (int i = 0; i < cnt; i++) {
                list[i] = new SIZE(array[i * 2], array[i * 2 + 1]);
            }
            return list;
        }
        return null;
    }

    /**
     * 获取相机的方向
     *
     * @param cameraID      相机ID
     * @return              相机方向
     */
    public static int getOrientation(String cameraID) {
        return FxrApi.Get().getOrientation(cameraID);
    }
}
