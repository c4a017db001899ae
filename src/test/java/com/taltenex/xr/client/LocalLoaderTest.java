package com.taltenex.xr.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;

import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.base.FXRLoaderErrno;
import com.taltenex.xr.sdk.base.FXRVersion;
import com.taltenex.xr.sdk.exception.RuntimeLoadException;
import com.taltenex.xr.sdk.exception.VersionCheckException;
import com.taltenex.xr.server.GlassesProvider;
import com.taltenex.xr.server.XRHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** No test here loads the runtime, so each one meets LocalLoader as a new start would. */
@RunWith(RobolectricTestRunner.class)
public class LocalLoaderTest {
    /**
     * assertThrows fails the test if initAndroid returns normally. It hands back the
     * RuntimeLoadException so that its errno can be compared.
     */
    private static FXRLoaderErrno loadError() {
        return assertThrows(RuntimeLoadException.class, () -> FxrApi.Get().initAndroid(RuntimeEnvironment.getApplication())).errno;
    }

    /** Runs a start with java.library.path pointing at dir, as a runtime without its library. */
    private static FXRLoaderErrno loadErrorWithLibraries(Path dir) {
        // The old library path is saved so the finally block can put it back even when loadError
        // fails, which keeps later tests on the original path.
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
        // No XRHost.install runs in this test, so there is no runtime package for initAndroid to
        // find.
        assertEquals(FXRLoaderErrno.SERVICE_DO_NOT_EXIST, loadError());
    }

    @Test
    public void aRuntimeOfAnotherTopVersionIsRefused() throws Exception {
        XRHost.install("stubs/runtime/glasses.properties");
        ContentValues runtime = new ContentValues();
        // The runtime's version is set to top number 1 through the provider, while the assertions
        // below show the SDK's top number is 0.
        runtime.put("RuntimeVersion", "1.0.0.0.20260801");
        RuntimeEnvironment.getApplication().getContentResolver().update(GlassesProvider.USER_CONFIGS, runtime, null, null);
        VersionCheckException e = assertThrows(VersionCheckException.class, () -> FxrApi.Get().initAndroid(RuntimeEnvironment.getApplication()));
        // VersionCheckException carries both parsed versions as well as the errno, so each side's
        // top number can be checked.
        assertEquals(FXRLoaderErrno.SDK_VERSION_BEHIND_SERVICE, e.errno);
        assertEquals(1, e.runtimeVersion.top);
        assertEquals(0, e.sdkVersion.top);
    }

    @Test
    public void aRuntimeWithoutItsLibraryCannotOpenIt() throws Exception {
        XRHost.install("stubs/runtime/glasses.properties");
        // An empty directory gives a library path on which the runtime library cannot be opened,
        // which yields LIB_OPEN_ERR.
        Path empty = Files.createTempDirectory("nolibs");
        empty.toFile().deleteOnExit();
        assertEquals(FXRLoaderErrno.LIB_OPEN_ERR, loadErrorWithLibraries(empty));
    }

    @Test
    public void aLibraryThatIsNotARuntimeIsNotLoaded() throws Exception {
        XRHost.install("stubs/runtime/glasses.properties");
        Path dir = Files.createTempDirectory("libs");
        // mapLibraryName turns a base name into the platform's file name, for example
        // libTalteNexXRRuntime.so on Linux.
        Path notARuntime = dir.resolve(System.mapLibraryName("TalteNexXRRuntime"));
        // The loader's own native library is copied under the runtime's file name, so it opens but
        // is not a runtime. That gives LIB_LOAD_ERR rather than LIB_OPEN_ERR, and it needs the
        // built loader to be in target/native.
        Files.copy(Paths.get("target/native", System.mapLibraryName("TalteNexXRLocalLoader")), notARuntime);
        dir.toFile().deleteOnExit();
        notARuntime.toFile().deleteOnExit();
        assertEquals(FXRLoaderErrno.LIB_LOAD_ERR, loadErrorWithLibraries(dir));
    }

    @Test
    public void versionsReadTheirFiveNumbers() {
        // Each part is read as a number, so the zero-padded 02 prints back as 2.
        assertEquals("1.2.3.4.20260801", new FXRVersion("1.02.3.4.20260801").Version().toString());
        assertEquals("0.0.0.0.0", new FXRVersion().Version().toString());
        // A string with three parts instead of five ends in ArrayIndexOutOfBoundsException.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new FXRVersion("1.2.3").Version());
    }
}
