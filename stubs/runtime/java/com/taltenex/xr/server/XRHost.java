/*
 * Stand-in for the host's part of the glasses runtime under Robolectric (the device, its runtime
 * and the Android system around them are not rebuilt here). install() takes a glasses file
 * (key=value text, as stubs/runtime/glasses.properties), works on a copy of it that the system
 * property taltenex.glasses names, and sets up what the SDK expects to find: the runtime package
 * com.taltenex.xr.runtime installed, its MonitorService bound by bindService, the provider of
 * content://com.taltenex.xr.provider/userConfigs serving the copy, the SmartGlasses display
 * attached when the file gives its size (SmartGlassesDisplay=WIDTHxHEIGHT) and, on integrated
 * glasses, the Choreographer paused so that frames come one by one as the clock advances. Logs go
 * to standard output.
 */
package com.taltenex.xr.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManagerGlobal;
import android.os.Looper;
import android.view.Display;
import android.view.DisplayInfo;

import com.taltenex.xr.server.service.MonitorService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public final class XRHost {
    public static final String RUNTIME_PACKAGE = "com.taltenex.xr.runtime";
    public static final ComponentName MONITOR_SERVICE =
            new ComponentName(RUNTIME_PACKAGE, MonitorService.class.getName());

    private XRHost() {}

    public static MonitorService install(String glassesFile) throws IOException {
        File copy = File.createTempFile("glasses", ".properties");
        copy.deleteOnExit();
        Files.copy(new File(glassesFile).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("taltenex.glasses", copy.getPath());
        ShadowLog.stream = System.out;

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo runtime = new PackageInfo();
        runtime.packageName = RUNTIME_PACKAGE;
        runtime.applicationInfo = new ApplicationInfo();
        runtime.applicationInfo.packageName = RUNTIME_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(runtime);

        MonitorService service = new MonitorService();
        shadowOf(app).setComponentNameAndServiceForBindService(MONITOR_SERVICE, service);
        Robolectric.setupContentProvider(GlassesProvider.class, GlassesProvider.AUTHORITY);

        Properties glasses = glasses();
        String display = glasses.getProperty("SmartGlassesDisplay");
        if (display != null) {
            String[] size = display.split("x");
            attachGlassesDisplay(Integer.parseInt(size[0].trim()), Integer.parseInt(size[1].trim()));
        }
        if (Boolean.parseBoolean(glasses.getProperty("IsIntegratedDevice")))
            ShadowChoreographer.setPaused(true);
        return service;
    }

    /** Attaches an external display named SmartGlasses, as the glasses' own, and gives its id. */
    public static int attachGlassesDisplay(int width, int height) {
        DisplayInfo info = ReflectionHelpers.callStaticMethod(ShadowDisplayManager.class, "createDisplayInfo",
                ClassParameter.from(String.class, "w" + width + "dp-h" + height + "dp-mdpi"),
                ClassParameter.from(Integer.class, null), ClassParameter.from(String.class, "SmartGlasses"),
                ClassParameter.from(int.class, Display.TYPE_EXTERNAL));
        info.deviceProductInfo = new DeviceProductInfo("SmartGlasses", "TNX", "1", 2026,
                DeviceProductInfo.CONNECTION_TO_SINK_DIRECT);
        int id = ReflectionHelpers.callInstanceMethod(Shadow.extract(DisplayManagerGlobal.getInstance()), "addDisplay",
                ClassParameter.from(DisplayInfo.class, info));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static File glassesFile() {
        return new File(System.getProperty("taltenex.glasses"));
    }

    static Properties glasses() {
        Properties glasses = new Properties();
        try (Reader in = new FileReader(glassesFile())) {
            glasses.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return glasses;
    }
}
