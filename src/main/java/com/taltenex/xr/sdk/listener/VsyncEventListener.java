package com.taltenex.xr.sdk.listener;

/**
 * 垂直同步监听器
 */
public interface VsyncEventListener {
    /**
     * 垂直同步发生时回调
     */
    void onVsyncChanged();
}
