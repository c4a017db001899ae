/*
 * An unchecked exception for a failed version check. The error code's name is the message, and
 * both version codes are kept in public fields so a handler can compare or report them.
 */
package com.taltenex.xr.sdk.exception;

import com.taltenex.xr.sdk.base.FXRLoaderErrno;
import com.taltenex.xr.sdk.base.FXRVersion;

/**
 * 版本检查失败时抛出的异常，携带运行时与SDK的版本号
 */
public class VersionCheckException extends RuntimeException {
    public FXRLoaderErrno errno = FXRLoaderErrno.OK;
    public FXRVersion.VersionCode runtimeVersion;
    public FXRVersion.VersionCode sdkVersion;

    public VersionCheckException(FXRLoaderErrno obj,
                                 FXRVersion.VersionCode runtime,
                                 FXRVersion.VersionCode sdk) {
        super(obj.name());
        errno = obj;
        runtimeVersion = runtime;
        sdkVersion = sdk;
    }
}
