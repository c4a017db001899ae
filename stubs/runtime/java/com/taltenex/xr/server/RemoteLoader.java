/*
 * Stand-in for the glasses runtime package's loader class (the runtime is the device side and is
 * not rebuilt here). LocalLoader calls it by reflection: getLibs and getSDKLibs name the runtime
 * stand-in's native library, Load opens a library found on java.library.path and gives its handle
 * (0 when there is no such library), and Version gives the runtime version from the glasses file.
 */
package com.taltenex.xr.server;

import android.content.Context;

import com.taltenex.xr.sdk.base.FXRVersion;

import java.io.File;

public class RemoteLoader {
    private static final String RUNTIME_LIBRARY = "TalteNexXRRuntime";

    static {
        System.loadLibrary(RUNTIME_LIBRARY);
    }

    public static String[] getLibs(Context context) {
        return new String[] {RUNTIME_LIBRARY};
    }

    public static long Load(Context context, String lib) {
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File file = new File(dir, System.mapLibraryName(lib));
            if (file.isFile())
                return open(file.getAbsolutePath());
        }
        return 0;
    }

    public static String[] getSDKLibs(Context context) {
        return new String[] {RUNTIME_LIBRARY};
    }

    public static FXRVersion Version(Context context) {
        return new FXRVersion(XRHost.glasses().getProperty("RuntimeVersion"));
    }

    private static native long open(String path);
}
