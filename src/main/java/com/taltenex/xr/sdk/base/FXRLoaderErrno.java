/*
 * Result codes for loading the runtime library through the system service. OK means success; every
 * other value names the stage or the version mismatch that failed.
 */
package com.taltenex.xr.sdk.base;

public enum FXRLoaderErrno {
    OK, // 表示加载成功
    SERVICE_DO_NOT_EXIST, // 系统中不存在运行时顶层服务
    SERVICE_BIND_ERR, // 绑定服务失败
    METHOD_DO_NOT_EXIST, // 系统中不存在加载库所需的 API
    LIB_FETCH_ERR, // 获取库失败
    LIB_OPEN_ERR, // 打开库失败
    LIB_LOAD_ERR, // 加载库失败
    SERVICE_VERSION_BEHIND_SDK,  // 表示顶层服务版本落后于SDK
    SDK_VERSION_BEHIND_SERVICE  // 表示SDK版本落后于顶层服务，需要更新SDK
}
