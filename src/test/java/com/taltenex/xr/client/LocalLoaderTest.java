package com.taltenex.xr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.base.FXRLoaderErrno;
import com.taltenex.xr.sdk.base.FXRVersion;
import com.taltenex.xr.sdk.exception.RuntimeLoadException;
import com.taltenex.xr.sdk.exception.VersionCheckException;
import com.taltenex.xr.server.XRHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/** No test here loads the runtime, so each one meets LocalLoader as a new start would. */
@RunWith(RobolectricTestRunner.class)
public class LocalLoaderTest {
    private static String glasses(String extraLine) throws IOException {
        File file = File.createTempFile("glasses", ".properties");
        file.deleteOnExit();
        Files.copy(Paths.get("stubs/runtime/glasses.properties"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try (Writer out = new FileWriter(file, true)) {
            out.write(extraLine + "\n");
        }
        return file.getPath();
    }

    private static FXRLoaderErrno loadError() {
        return assertThrows(RuntimeLoadException.class, () -> FxrApi.Get().initAndroid(RuntimeEnvironment.getApplication())).errno;
    }

    /** Runs a start with java.library.path pointing at dir, as a runtime without its library. */
    private static FXRLoaderErrno loadErrorWithLibraries(Path dir) {
        String path = System.getProperty("java.library.path");
        System.setProperty("java.library.path", dir.toString());
        try {
            return loadError();
        } finally {
            System.setProperty("java.library.path", path);
        }
    }

    @Test
    public void aMissingRuntimePackageIsReported() {
        assertEquals(FXRLoaderErrno.SERVICE_DO_NOT_EXIST, loadError());
    }

    @Test
    public void aRuntimeOfAnotherTopVersionIsRefused() throws Exception {
        XRHost.install(glasses("RuntimeVersion=1.0.0.0.20260801"));
        VersionCheckException e = assertThrows(VersionCheckException.class, () -> FxrApi.Get().initAndroid(RuntimeEnvironment.getApplication()));
        assertEquals(FXRLoaderErrno.SDK_VERSION_BEHIND_SERVICE, e.errno);
        assertEquals(1, e.runtimeVersion.top);
        assertEquals(0, e.sdkVersion.top);
    }

    @Test
    public void aRuntimeWithoutItsLibraryCannotOpenIt() throws Exception {
        XRHost.install("stubs/runtime/glasses.properties");
        Path empty = Files.createTempDirectory("nolibs");
        empty.toFile().deleteOnExit();
        assertEquals(FXRLoaderErrno.LIB_OPEN_ERR, loadErrorWithLibraries(empty));
    }

    @Test
    public void aLibraryThatIsNotARuntimeIsNotLoaded() throws Exception {
        XRHost.install("stubs/runtime/glasses.properties");
        Path dir = Files.createTempDirectory("libs");
        Path notARuntime = dir.resolve(System.mapLibraryName("TalteNexXRRuntime"));
        Files.copy(Paths.get("target/native", System.mapLibraryName("TalteNexXRLocalLoader")), notARuntime);
        dir.toFile().deleteOnExit();
        notARuntime.toFile().deleteOnExit();
        assertEquals(FXRLoaderErrno.LIB_LOAD_ERR, loadErrorWithLibraries(dir));
    }

    @Test
    public void versionsReadTheirFiveNumbers() {
        assertEquals("1.2.3.4.20260801", new FXRVersion("1.02.3.4.20260801").Version().toString());
        assertEquals("0.0.0.0.0", new FXRVersion().Version().toString());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new FXRVersion("1.2.3").Version());
    }
}
