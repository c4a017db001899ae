/*
 * Loads the XR native libraries from a separately installed runtime package after checking that
 * the runtime's version is compatible. Check compares the runtime version, fetched by reflectively
 * calling a RemoteLoader class inside that package, with the client version reported by native
 * code. loadLibs asks the same class for library names and opens each one through its Load method
 * to get a handle. It then passes every handle to native Load, and finally loads the SDK libraries
 * with System.loadLibrary. The handles stay in a static map that also serves as the already-loaded
 * marker.
 */
package com.taltenex.xr.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.taltenex.xr.sdk.base.FXRLoaderErrno;
import com.taltenex.xr.sdk.base.FXRVersion;
import com.taltenex.xr.sdk.exception.RuntimeLoadException;
import com.taltenex.xr.sdk.exception.VersionCheckException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class LocalLoader {
    /**
     * Library name to native handle. Any entry makes loadLibs return early, and closeAll is the
     * only place that empties it.
     */
    private static Map<String, Long> mHandleMap = new HashMap<>();

    static {
        // Runs before any native method of this class can be called, binding Load, Close and
        // ClientVersion.
        System.loadLibrary("TalteNexXRLocalLoader");
    }

    /**
     * Check either returns true or throws, and loadLibs either returns true or throws
     * RuntimeLoadException, so in practice this returns true or throws.
     */
    public static boolean loadLibrary(Context ctx) throws VersionCheckException, RuntimeLoadException {
        if (!Check(ctx))
            return false;
        return loadLibs(ctx);
    }

    private static boolean loadLibs(Context ctx) throws RuntimeLoadException {
        if (!mHandleMap.isEmpty()) {
            Log.d("TalteNexXR", "Already loaded.");
            return true;
        }

        // The runtime package's class loader tells which native libraries to open.
        Context remoteCtx;
        ClassLoader loader;
        try {
            // CONTEXT_INCLUDE_CODE gives a class loader that can load the runtime package's
            // classes, and CONTEXT_IGNORE_SECURITY permits running that code. A missing package
            // becomes SERVICE_DO_NOT_EXIST.
            remoteCtx = ctx.createPackageContext("com.taltenex.xr.runtime", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            loader = remoteCtx.getClassLoader();
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            e.printStackTrace();
            throw new RuntimeLoadException(FXRLoaderErrno.SERVICE_DO_NOT_EXIST);
        }

        String[] libs = null;
        try {
            // getLibs is called statically, with a null receiver, and given the runtime's context.
            // A null result becomes LIB_FETCH_ERR, and any reflection failure becomes
            // METHOD_DO_NOT_EXIST.
            Class<?> loaderClazz = loader.loadClass("com.taltenex.xr.server.RemoteLoader");
            Method getLibs = loaderClazz.getMethod("getLibs", Context.class);
            getLibs.setAccessible(true);
            libs = (String[])getLibs.invoke(null, remoteCtx);
            if (null == libs)
                throw new RuntimeLoadException(FXRLoaderErrno.LIB_FETCH_ERR);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeLoadException(FXRLoaderErrno.METHOD_DO_NOT_EXIST);
        }

        for (String lib : libs) {
            // A zero handle from the runtime's Load means the library could not be opened, which
            // is reported as LIB_OPEN_ERR.
            long handle = 0;
            try {
                Class<?> loaderClazz = loader.loadClass("com.taltenex.xr.server.RemoteLoader");
                Method load = loaderClazz.getMethod("Load", Context.class, String.class);
                load.setAccessible(true);
                handle = (long) load.invoke(null, remoteCtx, lib);
            } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                e.printStackTrace();
                closeAll();
                throw new RuntimeLoadException(FXRLoaderErrno.METHOD_DO_NOT_EXIST);
            }

            if (0 == handle) {
                closeAll();
                throw new RuntimeLoadException(FXRLoaderErrno.LIB_OPEN_ERR);
            }
            mHandleMap.put(lib, handle);
        }

        // Native Load receives the handles only after every library has been opened. HashMap order
        // is unspecified, so this need not match the order getLibs returned. Any failure, here or
        // in the steps around, closes every handle and clears the map so a later call starts over.
        for (Map.Entry<String, Long> entry : mHandleMap.entrySet()) {
            if (Load(entry.getValue()))
                continue;
            closeAll();
            throw new RuntimeLoadException(FXRLoaderErrno.LIB_LOAD_ERR);
        }

        try {
            Class<?> loaderClazz = loader.loadClass("com.taltenex.xr.server.RemoteLoader");
            Method getSDKLibs = loaderClazz.getMethod("getSDKLibs", Context.class);
            getSDKLibs.setAccessible(true);
            // These names go to System.loadLibrary, so they resolve against this app's class
            // loader and library path, not the runtime package's.
            libs = (String[])getSDKLibs.invoke(null, remoteCtx);
            if (null == libs) {
                closeAll();
                throw new RuntimeLoadException(FXRLoaderErrno.LIB_FETCH_ERR);
            }
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            e.printStackTrace();
            closeAll();
            throw new RuntimeLoadException(FXRLoaderErrno.METHOD_DO_NOT_EXIST);
        }

        for (String lib : libs) {
            try {
                System.loadLibrary(lib);
            } catch (UnsatisfiedLinkError | SecurityException err) {
                err.printStackTrace();
                closeAll();
                throw new RuntimeLoadException(FXRLoaderErrno.LIB_OPEN_ERR);
            }
        }
        return true;
    }

    /**
     * ctx is unused; the version comes from the native ClientVersion.
     */
    public static FXRVersion Version(Context ctx) {
        return ClientVersion();
    }

    /**
     * Every failure returns a default-constructed FXRVersion instead of throwing, so Check then
     * compares the SDK version against that default.
     */
    public static FXRVersion runtimeVersion(Context ctx) {
        Context remoteCtx;
        ClassLoader loader;
        try {
            remoteCtx = ctx.createPackageContext("com.taltenex.xr.runtime", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            loader = remoteCtx.getClassLoader();
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            Log.e("TalteNexXR", "Exception: " + e + " occurs.");
            e.printStackTrace();
            return new FXRVersion();
        }

        Object version;
        try {
            Class<?> loaderClazz = loader.loadClass("com.taltenex.xr.server.RemoteLoader");
            Method Version = loaderClazz.getMethod("Version", Context.class);
            Version.setAccessible(true);
            version = Version.invoke(null, remoteCtx);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.e("TalteNexXR", "Exception: " + e + " occurs");
            e.printStackTrace();
            return new FXRVersion();
        }

        // The runtime's FXRVersion comes from another class loader, so its string is read reflectively.
        try {
            Class<?> fxrVersionClazz = loader.loadClass("com.taltenex.xr.sdk.base.FXRVersion");
            Method getVersion = fxrVersionClazz.getMethod("getVersion");
            getVersion.setAccessible(true);
            String versionString = (String)getVersion.invoke(version);
            // Rebuilt from the string as this loader's own FXRVersion, whose fields Check can read
            // directly.
            return new FXRVersion(versionString);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
            Log.e("TalteNexXR", "Exception: " + e + " occurs");
            e.printStackTrace();
            return new FXRVersion();
        }
    }

    /**
     * Closes every handle and then clears the map, so the next loadLibs loads everything again.
     */
    private static void closeAll() {
        for (Map.Entry<String, Long> entry : mHandleMap.entrySet()) {
            Close(entry.getValue());
        }
        mHandleMap.clear();
    }

    /**
     * Only a top-level mismatch fails; major and minor differences are only logged. For example,
     * runtime top 2 with SDK top 1 throws SDK_VERSION_BEHIND_SERVICE, and runtime 1 with SDK 2
     * throws SERVICE_VERSION_BEHIND_SDK.
     */
    private static boolean Check(Context ctx) throws VersionCheckException {
        FXRVersion.VersionCode info = runtimeVersion(ctx).Version();
        FXRVersion.VersionCode sdk = Version(ctx).Version();
        Log.i("TalteNexXR", "Check version when load Runtime, SDK:" + sdk.toString() + ", Runtime:" + info.toString());
        if (info.top != sdk.top) {
            String errInfo = "The version of SDK(" + sdk + ") does not match the version of TalteNexXR Runtime(" + info + ").";
            String ret1 = errInfo + " Please update sdk(update this application)";
            String ret2 = errInfo + " Please update TalteNexXR Runtime(update system)";
            // Whichever side has the lower top version is the one the message asks to update.
            Log.i("TalteNexXR", info.top > sdk.top ? ret1 : ret2);
            FXRLoaderErrno errCode = info.top > sdk.top ?
                    FXRLoaderErrno.SDK_VERSION_BEHIND_SERVICE:
                    FXRLoaderErrno.SERVICE_VERSION_BEHIND_SDK;
            throw new VersionCheckException(errCode, info, sdk);
        }

        if (info.major != sdk.major) {
            String errInfo = "The major version of SDK(" + sdk.major + ") does not match the major version of TalteNexXR Runtime(" + info.major + ").";
            Log.i("TalteNexXR", errInfo);
        }

        if (info.minor != sdk.minor) {
            String errInfo = "The minor version of SDK(" + sdk.minor + ") does not match the minor version of TalteNexXR Runtime(" + info.minor + ").";
            Log.i("TalteNexXR", errInfo);
        }
        return true;
    }

    private static native boolean Load(long handle);
    private static native void Close(long handle);

    private static native FXRVersion ClientVersion();
}
