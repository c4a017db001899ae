package com.taltenex.xr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.taltenex.xr.openxr_loader.R;
import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.base.FXRLoaderErrno;
import com.taltenex.xr.sdk.exception.RuntimeLoadException;
import com.taltenex.xr.sdk.listener.XRLifecycleListener;
import com.taltenex.xr.server.XRHost;
import com.taltenex.xr.server.service.MonitorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TalteNexUnityPlayerActivityTest {
    /**
     * Glasses files for XRHost.install; the tests expect a SmartGlasses display from TETHERED,
     * none from NO_DISPLAY, and integrated-device behaviour from INTEGRATED.
     */
    private static final String TETHERED = "stubs/runtime/glasses.properties";
    private static final String NO_DISPLAY = "example/glasses-nodisplay.properties";
    private static final String INTEGRATED = "example/glasses-integrated.properties";

    /**
     * Kept so a test can push device events such as vsync through the service's socket.
     */
    private MonitorService service;
    /**
     * Kept so that destroy() and the lifecycle tests drive the same activity.
     */
    private ActivityController<TalteNexUnityPlayerActivity> controller;

    /**
     * install must run before setup(), because setup() binds MonitorService, which install
     * registers for bindService.
     */
    private TalteNexUnityPlayerActivity start(String glasses) throws Exception {
        service = XRHost.install(glasses);
        controller = Robolectric.buildActivity(TalteNexUnityPlayerActivity.class).setup();
        // onReady comes on the service's thread just after bindService returns.
        Thread.sleep(100);
        // Runs what the service-thread callback posted to the main looper, so the activity has
        // settled before any assertion.
        idle();
        return controller.get();
    }

    @After
    public void destroy() {
        // Skips activities a test has already destroyed itself.
        if (controller != null && !controller.get().isDestroyed())
            controller.destroy();
    }

    /**
     * Collects the messages under tag in the order they were logged; ShadowLog.clear() empties
     * this list.
     */
    private static List<String> calls(String tag) {
        List<String> calls = new ArrayList<>();
        ShadowLog.getLogsForTag(tag).forEach(item -> calls.add(item.msg));
        return calls;
    }

    /**
     * Matches by prefix, so "SetSurface" counts lines that carry arguments after the call name.
     */
    private static long count(String tag, String call) {
        return calls(tag).stream().filter(line -> line.startsWith(call)).count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, idling the main looper, until the runtime has logged call. */
    private static void awaitCall(String call) throws InterruptedException {
        // Gives up after 250 rounds of 20 ms, about 5 s, without failing; the caller's
        // assertEquals then reports the missing call.
        for (int i = 0; i < 250 && count("XRRuntime", call) == 0; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The display that shows the player, or null when it is in no container. */
    private static Display shownOn(View player) {
        // No parent means the activity has detached the player from any display.
        View container = (View) player.getParent();
        if (container == null)
            return null;
        // A player held by any view other than R.id.container fails here.
        assertEquals(R.id.container, container.getId());
        return container.getContext().getDisplay();
    }

    @Test
    public void startOnTetheredGlassesPresentsThePlayerOnTheGlassesDisplay() throws Exception {
        TalteNexUnityPlayerActivity activity = start(TETHERED);

        // Each setup call to the runtime is expected exactly once.
        for (String call : new String[] {"InitJNI", "bindEnvironment", "LoadConfigFromMemory", "EstablishServiceConnection"})
            assertEquals(call, 1, count("XRRuntime", call));
        assertTrue(activity.mUnityPlayer.getChildAt(0) instanceof SurfaceView);
        // The product name comes from the DeviceProductInfo that XRHost.attachGlassesDisplay sets.
        assertEquals("SmartGlasses", shownOn(activity.mUnityPlayer).getDeviceProductInfo().getName());
        // With a glasses display present, the activity is expected not to fall back to 3D mode.
        assertEquals(0, count("XRRuntime", "SwitchTo3DMode"));

        // The service's end of the socket pair reaches the native end.
        service.sendVsync();
        // The line crosses a real socket pair and is read on another thread, so the count is only
        // checked after waiting.
        awaitCall("event vsync");
        assertEquals(1, count("XRRuntime", "event vsync"));
    }

    @Test
    public void startWithNoGlassesDisplaySwitchesTo3DMode() throws Exception {
        TalteNexUnityPlayerActivity activity = start(NO_DISPLAY);

        // Without a glasses display the fallback is logged asynchronously, so the test waits for
        // it.
        awaitCall("SwitchTo3DMode");
        assertEquals(1, count("XRRuntime", "SwitchTo3DMode"));
        assertNull(activity.mUnityPlayer.getParent());
    }

    @Test
    public void startOnIntegratedGlassesFillsTheWindowAndSendsEveryFrame() throws Exception {
        TalteNexUnityPlayerActivity activity = start(INTEGRATED);

        // The player sits in the activity's own content view rather than in a container on another
        // display.
        assertSame(activity.findViewById(android.R.id.content), activity.mUnityPlayer.getParent());
        long frames = count("XRRuntime", "NativeVsync");
        for (int i = 0; i < 3; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        assertEquals(frames + 3, count("XRRuntime", "NativeVsync"));
        assertEquals(0, count("XRRuntime", "SwitchTo3DMode"));
    }

    @Test
    public void lifecycleAndInputGoToUnityAndFocusAndSurfaceToTheRuntime() throws Exception {
        TalteNexUnityPlayerActivity activity = start(TETHERED);
        // Clearing the log drops startup calls, so the counts below come only from this test's
        // actions.
        ShadowLog.clear();

        // The expectations tie this cycle to two Unity pause calls and two resume calls.
        controller.pause().stop().start().resume();
        // Together the three memory calls are expected to give two Unity lowMemory calls.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onConfigurationChanged(new Configuration());
        controller.windowFocusChanged(true);
        controller.newIntent(new Intent("com.taltenex.xr.test.OPEN"));
        // KEYCODE_A is 29, the number carried by the expected onKeyDown and onKeyUp lines.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // This constructor makes an ACTION_MULTIPLE event carrying the characters "xr", which is
        // expected to reach Unity as injectEvent.
        activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "xr", 0, 0));
        long now = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // ACTION_DOWN is 0 and ACTION_HOVER_MOVE is 7, the numbers in the expected touch and
        // generic-motion lines.
        activity.onGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0));
        SurfaceView surface = (SurfaceView) activity.mUnityPlayer.getChildAt(0);
        // A surface change of 3840x1080 is expected to reach the runtime as a SetSurface line
        // ending in that size.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 3840, 1080);
        activity.enableATW();

        // Pairs of a Unity log prefix and its expected count; the count is a string parsed below.
        String[][] unity = {{"pause", "2"}, {"resume", "2"}, {"lowMemory", "2"}, {"configurationChanged", "1"},
                {"windowFocusChanged true", "1"}, {"newIntent com.taltenex.xr.test.OPEN", "1"}, {"onKeyDown 29", "1"},
                {"onKeyUp 29", "1"}, {"injectEvent", "1"}, {"onTouchEvent 0", "1"}, {"onGenericMotionEvent 7", "1"}};
        for (String[] call : unity)
            assertEquals(call[0], Long.parseLong(call[1]), count("Unity", call[0]));
        // Window focus goes to both Unity and the runtime.
        assertEquals(1, count("XRRuntime", "SetWindowFocus true"));
        assertEquals(1, count("XRRuntime", "SetSurface"));
        assertTrue(calls("XRRuntime").stream().anyMatch(line -> line.startsWith("SetSurface") && line.endsWith("3840x1080")));
        assertEquals(1, count("XRRuntime", "EnableATW"));
    }

    @Test
    public void aGlassesDisplayPlugsInAndOut() throws Exception {
        TalteNexUnityPlayerActivity activity = start(NO_DISPLAY);

        // attachGlassesDisplay idles once itself, and the extra idle lets the activity react to
        // the new display.
        int glasses = XRHost.attachGlassesDisplay(3840, 1080);
        idle();
        // The player moves onto the newly attached display.
        assertEquals(glasses, shownOn(activity.mUnityPlayer).getDisplayId());

        ShadowDisplayManager.removeDisplay(glasses);
        idle();
        // Removing the display detaches the player again.
        assertNull(activity.mUnityPlayer.getParent());
    }

    @Test
    public void onlyAWideSmartGlassesDisplayIsUsed() throws Exception {
        TalteNexUnityPlayerActivity activity = start(NO_DISPLAY);

        // One display has the SmartGlasses name but only 1920 width; the other is 3840 wide but
        // lacks that name; neither is expected to be used.
        XRHost.attachGlassesDisplay(1920, 1080);
        ShadowDisplayManager.addDisplay("w3840dp-h1080dp-mdpi", Display.TYPE_EXTERNAL);
        idle();
        assertNull(activity.mUnityPlayer.getParent());
    }

    @Test
    public void aDisconnectedServiceSuspendsAndFinishesTheActivity() throws Exception {
        TalteNexUnityPlayerActivity activity = start(TETHERED);
        List<String> events = new ArrayList<>();
        // Records only onSuspend, the one callback this test checks.
        XRLifecycleListener listener = new XRLifecycleListener() {
            public void onStart() {}
            public void onSuspend() { events.add("suspend"); }
            public void onReady() {}
            public void onStop() {}
        };
        // FxrApi.Get() is shared across tests, so the listener is removed in finally to keep it
        // from seeing later tests.
        FxrApi.Get().registerLifecycleListener(listener);
        Application app = RuntimeEnvironment.getApplication();
        try {
            // Imitates the service process dying by calling each bound connection's disconnect
            // callback directly.
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
                connection.onServiceDisconnected(XRHost.MONITOR_SERVICE);
            assertEquals(List.of("suspend"), events);
            assertTrue(activity.isFinishing());
            // Losing the service also releases the runtime's socket connection.
            assertEquals(1, count("XRRuntime", "ReleaseServiceConnection"));

            controller.destroy();
            // Destroying afterwards unbinds the connection exactly once and tears down the Unity
            // player.
            assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
            assertNull(activity.mUnityPlayer.getParent());
            assertEquals(1, count("Unity", "destroy"));
        } finally {
            FxrApi.Get().unregisterLifecycleListener(listener);
        }
    }

    @Test
    public void aServiceThatCannotBeBoundStopsTheStart() throws Exception {
        // Skips start(), so the controller field stays null and destroy() has nothing to clean up.
        XRHost.install(TETHERED);
        // With this component unbindable, bindService fails during setup().
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(XRHost.MONITOR_SERVICE);
        try {
            Robolectric.buildActivity(TalteNexUnityPlayerActivity.class).setup();
            fail("started without the service");
        } catch (RuntimeLoadException e) {
            // The failure surfaces from setup() as this exception with the bind error number.
            assertEquals(FXRLoaderErrno.SERVICE_BIND_ERR, e.errno);
        }
        // The Unity player is never created when binding fails.
        assertFalse(calls("Unity").contains("create"));
    }
}
