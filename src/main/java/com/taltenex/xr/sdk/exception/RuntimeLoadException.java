/*
 * An unchecked exception carrying an FXRLoaderErrno: its name becomes the message, and errno keeps
 * the value itself for checks in code.
 */
package com.taltenex.xr.sdk.exception;

import com.taltenex.xr.sdk.base.FXRLoaderErrno;

/**
 * 运行时加载失败时抛出的异常，errno为失败原因
 */
public class RuntimeLoadException extends RuntimeException {
    public FXRLoaderErrno errno = FXRLoaderErrno.OK;

    public RuntimeLoadException(FXRLoaderErrno obj) {
        super(obj.name());
        errno = obj;
    }
}
