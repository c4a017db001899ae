package com.taltenex.xr.sdk.listener;

/**
 * XR生命周期监听器
 */
public interface XRLifecycleListener {

    /**
     * 启动时调用
     */
    void onStart();

    /**
     * 挂起时调用
     */
    void onSuspend();

    /**
     * 就绪时调用
     */
    void onReady();

    /**
     * 停止时调用
     */
    void onStop();
}
