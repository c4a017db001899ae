package com.taltenex.xr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.HardwareBuffer;
import android.os.Looper;

import com.taltenex.xr.client.FFalconXRClient;
import com.taltenex.xr.sdk.base.FXRDeviceInfo;
import com.taltenex.xr.sdk.base.FXRPoseInfo;
import com.taltenex.xr.sdk.base.FXRVec2f;
import com.taltenex.xr.sdk.listener.FrameEventListener;
import com.taltenex.xr.sdk.listener.IMUEventListener;
import com.taltenex.xr.sdk.listener.StateEventAdapter;
import com.taltenex.xr.sdk.listener.VsyncEventListener;
import com.taltenex.xr.sdk.listener.XRLifecycleListener;
import com.taltenex.xr.server.GlassesProvider;
import com.taltenex.xr.server.XRHost;
import com.taltenex.xr.server.service.MonitorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The SDK as an app uses it: FxrApi.Get() on the application, bound to the runtime stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FxrApiTest {
    /**
     * The cast depends on FxrApi.Get() returning an FFalconXRClient; any other class would fail
     * every test with ClassCastException.
     */
    private final FFalconXRClient api = (FFalconXRClient) FxrApi.Get();
    /**
     * The list is synchronized because listeners append to it from the service's threads while the
     * test thread reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private MonitorService service;

    @Before
    public void connect() throws Exception {
        service = XRHost.install("stubs/runtime/glasses.properties");
        // initAndroid must succeed before bindService, and both must return true or the test fails
        // in setup.
        assertTrue(api.initAndroid(RuntimeEnvironment.getApplication()));
        assertTrue(api.bindService());
        // Lifecycle listeners hear of the connection on the service's thread, just after this.
        Thread.sleep(100);
    }

    @After
    public void disconnect() {
        api.uninitAndroid();
    }

    private static long calls(String call) {
        // Counts XRRuntime log entries whose message starts with the given call text.
        // "RegisterCallback" is not a prefix of "UnRegisterCallback", so the two counts stay
        // separate.
        return ShadowLog.getLogsForTag("XRRuntime").stream().filter(item -> item.msg.startsWith(call)).count();
    }

    /** Waits until the listeners have seen count events. */
    private void await(int count) throws InterruptedException {
        // Polls for up to 250 × 20 ms = 5 s and then asserts the exact count, so extra events fail
        // the test as surely as missing ones.
        for (int i = 0; i < 250 && events.size() < count; i++)
            Thread.sleep(20);
        assertEquals(count, events.size());
    }

    /** Changes the glasses file through the runtime's provider, which reports the change. */
    private static void update(String... keysAndValues) {
        ContentValues values = new ContentValues();
        // Arguments are taken as key, value pairs; an odd number of them throws
        // ArrayIndexOutOfBoundsException at i + 1.
        for (int i = 0; i < keysAndValues.length; i += 2)
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        RuntimeEnvironment.getApplication().getContentResolver().update(GlassesProvider.USER_CONFIGS, values, null, null);
        // Runs what the update posted to the main looper, so the client has handled the change
        // before the test reads from it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Implements all four listener kinds, so one object can be registered for IMU, state, vsync
     * and frame events. Each event becomes "name kind …", which shows the order across two
     * recorders.
     */
    private class Recorder extends StateEventAdapter implements IMUEventListener, VsyncEventListener, FrameEventListener {
        private final String name;

        Recorder(String name) { this.name = name; }

        /**
         * Takes one value from each array at a different index, acc[0], gyro[1] and mag[2], so
         * swapped arrays would show up. With {1,2,3}, {4,5,6} and {7,8,9} the record is "1.0 5.0
         * 9.0".
         */
        @Override public void onSensorChanged(float[] acc, float[] gyro, float[] mag, long time) { events.add(name + " imu " + acc[0] + " " + gyro[1] + " " + mag[2] + " " + time); }
        @Override public void onVsyncChanged() { events.add(name + " vsync"); }
        /**
         * Records the frame width and the exposure, the third argument of sendFrame.
         */
        @Override public void onFrameUpdate(HardwareBuffer frame, long timestamp, long exposure) { events.add(name + " frame " + frame.getWidth() + " " + exposure); }
        @Override public void onGlassPlug() { events.add(name + " plug"); }
        @Override public void onGlassUnplug() { events.add(name + " unplug"); }
        @Override public void onVolumeChanged() { events.add(name + " volume"); }
        @Override public void onRightButtonClicked() { events.add(name + " click"); }
        @Override public void onRightButtonLongClicked() { events.add(name + " long click"); }
        @Override public void onRightButtonDoubleClicked() { events.add(name + " double click"); }
        @Override public void onLuminanceChanged() { events.add(name + " luminance"); }
        @Override public void onAudioModeChanged() { events.add(name + " audio mode"); }
        @Override public void onGlassSleep() { events.add(name + " sleep"); }
        @Override public void onGlassWakeup() { events.add(name + " wakeup"); }
        @Override public void onMagNeedCalibrate() { events.add(name + " calibrate"); }
        @Override public void onDeviceInfoResponseArrived(FXRDeviceInfo info) { events.add(name + " info " + info.GetDeviceID()); }
    }

    @Test
    public void eventsReachEveryListenerWhileTheirTypeIsRegistered() throws Exception {
        Recorder a = new Recorder("a"), b = new Recorder("b");
        for (Recorder r : new Recorder[] {a, b}) {
            assertTrue(api.registerIMUEventListener(r));
            assertTrue(api.registerStateEventListener(r));
            assertTrue(api.registerVsyncEventListener(r));
            assertTrue(api.RegisterFrameEventListener(r));
        }
        // Registering a listener that is already registered returns false and adds nothing.
        assertFalse(api.registerStateEventListener(a));
        for (int type = 0; type < 4; type++)
            assertEquals("registered on the first add, type " + type, 1, calls("RegisterCallback " + type));
        service.sendImu(new float[] {1, 2, 3}, new float[] {4, 5, 6}, new float[] {7, 8, 9}, 42);
        // Code 5 gives a volume event and code 16384 a device-info answer, whose device ID
        // TNX-0001 comes from the glasses file.
        service.sendState(5);
        service.sendState(16384);
        service.sendVsync();
        service.sendFrame(640, 480, 7);
        // Five sends to two listeners make 10 events.
        await(10);
        // For every event a is called before b, which follows the order of registration.
        assertEquals(List.of("a imu 1.0 5.0 9.0 42", "b imu 1.0 5.0 9.0 42", "a volume", "b volume",
                "a info TNX-0001", "b info TNX-0001", "a vsync", "b vsync", "a frame 640 7", "b frame 640 7"), events);

        for (Recorder r : new Recorder[] {a, b}) {
            assertTrue(api.unregisterIMUEventListener(r));
            assertTrue(api.unregisterStateEventListener(r));
            assertTrue(api.unregisterVsyncEventListener(r));
            assertTrue(api.UnRegisterFrameEventListener(r));
            for (int type = 0; type < 4; type++)
                assertEquals("unregistered on the last remove, type " + type, r == a ? 0 : 1, calls("UnRegisterCallback " + type));
        }
        // Removing a listener that is no longer registered returns false.
        assertFalse(api.unregisterStateEventListener(a));
        service.sendState(5);
        service.sendVsync();
        // The sleep gives any late delivery time to arrive; the count stays at 10, so nothing
        // reaches listeners after they are removed.
        Thread.sleep(200);
        assertEquals(10, events.size());
    }

    @Test
    public void eachStateCodeCallsItsHandler() throws Exception {
        Recorder a = new Recorder("a");
        api.registerStateEventListener(a);
        try {
            // Twelve codes give eleven events, so one of these codes reaches no Recorder handler;
            // code 5 is the volume code, as in the test above.
            for (int code : new int[] {1, 2, 3, 5, 6, 7, 8, 12, 13, 14, 15, 24576})
                service.sendState(code);
            await(11);
            assertEquals(List.of("a plug", "a unplug", "a volume", "a click", "a long click", "a double click",
                    "a luminance", "a audio mode", "a sleep", "a wakeup", "a calibrate"), events);
        } finally {
            api.unregisterStateEventListener(a);
        }
    }

    /**
     * connect() has already bound before this listener exists, so the first onReady comes from the
     * bindService call below.
     */
    @Test
    public void lifecycleListenersAreToldWhenTheServiceConnects() throws Exception {
        XRLifecycleListener listener = new XRLifecycleListener() {
            public void onStart() {}
            public void onSuspend() {}
            public void onReady() { events.add("ready"); }
            public void onStop() {}
        };
        assertTrue(api.registerLifecycleListener(listener));
        // A second registration of the same lifecycle listener returns false.
        assertFalse(api.registerLifecycleListener(listener));
        // Binding again while already bound still returns true and notifies the registered
        // lifecycle listeners.
        assertTrue(api.bindService());
        await(1);
        assertTrue(api.unregisterLifecycleListener(listener));
        assertFalse(api.unregisterLifecycleListener(listener));
        // Binding once the listener is removed gives no second "ready", as the 100 ms pause and
        // the final check confirm.
        assertTrue(api.bindService());
        Thread.sleep(100);
        assertEquals(List.of("ready"), events);
    }

    @Test
    public void deviceInfoAnswersFromTheGlasses() {
        assertTrue(api.supportWhisper());
        assertTrue(api.supportLuminanceAdjustment());
        assertTrue(api.supportAudioAdjustment());
        assertFalse(api.supportMuteMode());
        assertFalse(api.promptMuteMode());
        assertFalse(api.support120fps());
        assertEquals(8, api.getAudioVolume());
        assertEquals(15, api.getAudioMaxVolume());
        assertEquals(5, api.getLuminance());
        assertEquals(9, api.getMaxLuminance());
        assertTrue(api.getPSensorState());
        assertEquals(60, api.getPanelFrameRate());
        assertFalse(api.getDisplayMode());
        assertTrue(api.isWakeup());
        assertTrue(api.isWhisperMode());
        assertFalse(api.getMuteModeState());
        assertTrue(api.supportPanelColorAdjust());
        assertTrue(api.setPSensorState(false));
        // setPSensorState(false) reaches the runtime as the logged call "EnablePSensorDetect 0".
        assertEquals(1, calls("EnablePSensorDetect 0"));
    }

    @Test
    public void capabilitiesFollowTheDeviceTypeAndFirmware() {
        // Each row is a device type, then whether whisper, luminance and audio adjustment are
        // supported, then whether 120 fps is. For example {36, 1, 1} supports all four and {49, 0,
        // 0} none; promptMuteMode is true only for type 33.
        int[][] types = {{33, 0, 0}, {34, 1, 0}, {35, 1, 0}, {36, 1, 1}, {48, 1, 1}, {49, 0, 0}};
        for (int[] type : types) {
            update("deviceType", String.valueOf(type[0]));
            String name = "type " + type[0];
            assertEquals(name, type[1] == 1, api.supportWhisper());
            assertEquals(name, type[1] == 1, api.supportLuminanceAdjustment());
            assertEquals(name, type[1] == 1, api.supportAudioAdjustment());
            assertEquals(name, type[2] == 1, api.support120fps());
            assertEquals(name, type[0] == 33, api.promptMuteMode());
        }
        // On type 33, supportMuteMode turns from false to true between these two firmware values,
        // so the threshold lies between them.
        update("deviceType", "33", "firmwareVersion", "20230330");
        assertFalse(api.supportMuteMode());
        update("firmwareVersion", "20230331");
        assertTrue(api.supportMuteMode());
    }

    @Test
    public void withNoGlassesDeviceInfoIsMinusOneOrFalse() {
        // With the glasses reported as disconnected, every int getter returns -1 and every boolean
        // getter returns false.
        update("GlassesConnected", "false");
        assertEquals(-1, api.getAudioVolume());
        assertEquals(-1, api.getAudioMaxVolume());
        assertEquals(-1, api.getLuminance());
        assertEquals(-1, api.getMaxLuminance());
        assertEquals(-1, api.getPanelFrameRate());
        assertFalse(api.supportWhisper() || api.supportLuminanceAdjustment() || api.supportAudioAdjustment()
                || api.supportMuteMode() || api.promptMuteMode() || api.support120fps() || api.getPSensorState()
                || api.getDisplayMode() || api.isWakeup() || api.isWhisperMode() || api.getMuteModeState()
                || api.supportPanelColorAdjust());
    }

    @Test
    public void renderGeometryComesFromTheRuntimeConfigurationPerEye() {
        float[][] left = api.getRenderFromCamera(FxrConstant.FXREye.kLeft);
        float[][] right = api.getRenderFromCamera(FxrConstant.FXREye.kRight);
        // The left eye's first row ends in -0.032 and the right eye's in 0.032.
        assertArrayEquals(new float[] {1, 0, 0, -0.032f}, left[0], 1e-6f);
        assertArrayEquals(new float[] {0, 1, 0, 0.01f}, left[1], 1e-6f);
        assertArrayEquals(new float[] {1, 0, 0, 0.032f}, right[0], 1e-6f);
        // A null eye gives the same first row as kRight.
        assertArrayEquals(right[0], api.getRenderFromCamera(null)[0], 0);

        float[][] k = api.getRenderInstriParameters(FxrConstant.FXREye.kLeft);
        // The intrinsic matrix holds fx at [0][0], fy at [1][1], cx at [0][2] and cy at [1][2].
        assertEquals(376.686f, k[0][0], 1e-3f);
        assertEquals(376.119f, k[1][1], 1e-3f);
        assertEquals(319.374f, k[0][2], 1e-3f);
        assertEquals(241.355f, k[1][2], 1e-3f);
        // The right eye's cx equals 640 minus the left eye's: 640 − 319.374 = 320.626.
        assertEquals(320.626f, api.getRenderInstriParameters(FxrConstant.FXREye.kRight)[0][2], 1e-3f);
        // The flat camera intrinsics {fx, fy, cx, cy} match the left eye's values.
        assertArrayEquals(new float[] {376.6860f, 376.1188f, 319.3743f, 241.3550f}, api.getCameraInstriParameters(), 0);

        FXRVec2f[] corners = {new FXRVec2f(100, 60), new FXRVec2f(300, 60), new FXRVec2f(300, 240), new FXRVec2f(100, 240)};
        // The result has eight points: the four corners divided by the 640 × 480 size, then four
        // points 20 pixels either side of the corners' centre (200, 150). For example uv[4].x =
        // (200 − 20) / 640 and uv[7].y = (150 + 20) / 480; only one coordinate of each point is
        // checked.
        FXRVec2f[] uv = api.CornersProjection(corners, new FXRVec2f(640, 480), 20);
        assertEquals(8, uv.length);
        assertEquals(100 / 640f, uv[0].x, 1e-6f);
        assertEquals(60 / 480f, uv[1].y, 1e-6f);
        assertEquals(300 / 640f, uv[2].x, 1e-6f);
        assertEquals(240 / 480f, uv[3].y, 1e-6f);
        assertEquals(180 / 640f, uv[4].x, 1e-6f);
        assertEquals(130 / 480f, uv[5].y, 1e-6f);
        assertEquals(220 / 640f, uv[6].x, 1e-6f);
        assertEquals(170 / 480f, uv[7].y, 1e-6f);
    }

    @Test
    public void theHeadPoseFollowsWhatTheGlassesReport() throws Exception {
        // s and c are the sine and cosine of 22.5°, which make a 45° rotation about y as a
        // quaternion, and r is cos 45° = √0.5.
        float s = (float) Math.sin(Math.PI / 8), c = (float) Math.cos(Math.PI / 8), r = (float) Math.sqrt(0.5);
        FXRPoseInfo pose = api.GetHeadTrackerPose();
        assertArrayEquals(new float[] {0, s, 0, c}, pose.GetQuaternion(), 1e-6f);
        // The left-handed quaternion is the right-handed one with its y component negated.
        assertArrayEquals(new float[] {0, -s, 0, c}, pose.GetQuaternionLeftHand(), 1e-6f);
        // 45 degrees about y, column-major: the right hand turns x towards -z, the left hand towards +z.
        float[] right = pose.GetRotationMatrix(), left = pose.GetRotationMatirxLeftHand();
        assertArrayEquals(new float[] {r, 0, -r, 0}, new float[] {right[0], right[1], right[2], right[3]}, 1e-6f);
        assertArrayEquals(new float[] {r, 0, r, 0}, new float[] {right[8], right[9], right[10], right[11]}, 1e-6f);
        assertArrayEquals(new float[] {r, 0, r, 0}, new float[] {left[0], left[1], left[2], left[3]}, 1e-6f);
        assertEquals(1, right[15], 0);

        // Quaternion {0, 0, 1, 0} is 180° about z and the position is {0, 1.5, 0}. The loop polls
        // for up to 5 s until the client shows the new z component.
        service.sendPose(new float[] {0, 0, 1, 0}, new float[] {0, 1.5f, 0});
        for (int i = 0; i < 250 && api.GetHeadTrackerPose().GetQuaternion()[2] != 1; i++)
            Thread.sleep(20);
        float[] turned = api.GetHeadTrackerPose().GetRotationMatrix();
        // A 180° turn about z makes the rotation diag(-1, -1, 1). Only the first 12 entries, the
        // rotation columns, are compared, so the translation column is left out.
        assertArrayEquals(new float[] {-1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1, 0}, java.util.Arrays.copyOf(turned, 12), 1e-6f);
    }

    @Test
    public void aChangedUserConfigurationIsLoadedAgain() {
        // Of the seven comma-separated values, the fifth, -0.05, comes back as [0][3] of the left
        // eye's render-from-camera matrix, replacing -0.032.
        update("TLeftRenderCamera", "0,0,0,1,-0.05,0,0");
        assertEquals(-0.05f, api.getRenderFromCamera(FxrConstant.FXREye.kLeft)[0][3], 1e-6f);
        // Other keys from the reloaded file stay readable through GetConfiguration.
        assertNotNull(api.GetConfiguration("IsIntegratedDevice"));
    }

    @Test
    public void commandsChangeWhatTheGlassesReportUntilTheSettingsAreReset() {
        Recorder a = new Recorder("a");
        api.registerStateEventListener(a);
        try {
            api.SetAudioVolume((byte) 3);
            api.PanelLuminanceSet((byte) 7);
            api.PanelFrameRateSet((byte) 120);
            api.SetAudioMode((byte) 1);
            api.OpenIMU();
            api.CloseIMU();
            // Only volume, luminance and audio mode commands raise state events; the frame rate
            // and IMU commands raise none. The list is compared with no wait.
            assertEquals(List.of("a volume", "a luminance", "a audio mode"), events);
        } finally {
            api.unregisterStateEventListener(a);
        }
        assertEquals(3, api.getAudioVolume());
        assertEquals(7, api.getLuminance());
        assertEquals(120, api.getPanelFrameRate());
        api.SwitchTo3DMode();
        // Two SwitchSideBySide calls in a row read false and then true, so each call flips the
        // mode, and SwitchTo2DMode afterwards leaves it false.
        api.SwitchSideBySide();
        assertFalse(api.getDisplayMode());
        api.SwitchSideBySide();
        assertTrue(api.getDisplayMode());
        api.SwitchTo2DMode();
        assertFalse(api.getDisplayMode());
        api.PanelColorParmsAdjust(FxrConstant.PanelColorAdjustOp.opContrast, (byte) 70);
        // The contrast of 70 is saved with opSave, and it reads back while the colour temperature
        // keeps its default of 6500.
        api.PanelColorParmsAdjust(FxrConstant.PanelColorAdjustOp.opSave, (byte) 1);
        FXRDeviceInfo.PANELCOLORPARAMS colour = api.AcquireDeviceInfoSync(0).GetPanelColorParams();
        assertEquals(70, colour.contrast);
        assertEquals(6500, colour.colorTemperature);
        api.SetConfiguration("Flag", true);
        api.SetConfiguration("Offset", new float[] {0.5f, -2});
        api.SetConfiguration("Name", "left");
        // GetConfiguration returns each value with the type it was set with: Boolean, float[] and
        // String.
        assertEquals(Boolean.TRUE, api.GetConfiguration("Flag"));
        assertArrayEquals(new float[] {0.5f, -2}, (float[]) api.GetConfiguration("Offset"), 0);
        assertEquals("left", api.GetConfiguration("Name"));

        // ResetSettings brings back the glasses file's values: volume 8, 60 Hz and contrast 50.
        api.ResetSettings();
        assertEquals(8, api.getAudioVolume());
        assertEquals(60, api.getPanelFrameRate());
        assertEquals(50, api.AcquireDeviceInfoSync(0).GetPanelColorParams().contrast);
    }

    @Test
    public void deviceInfoAndRuntimeStateOnRequest() {
        Recorder a = new Recorder("a");
        api.registerStateEventListener(a);
        // The asynchronous request is answered through the state listener's
        // onDeviceInfoResponseArrived, and the list is checked right after unregistering with no
        // wait.
        api.AcquireDeviceInfo();
        api.unregisterStateEventListener(a);
        assertEquals(List.of("a info TNX-0001"), events);
        // AcquireDeviceInfoSync(0) returns the info directly, and returns null once the glasses
        // are reported as disconnected.
        assertEquals(15, api.AcquireDeviceInfoSync(0).GetMaxVolume());
        // QueryRuntimeState for kDevice returns 1 while glasses are connected.
        assertEquals(1, api.QueryRuntimeState(FxrConstant.FXRRuntimeStateType.kDevice));
        update("GlassesConnected", "false");
        assertNull(api.AcquireDeviceInfoSync(0));
    }

    @Test
    public void recenteringTurnsTheHeadPoseBackToTheIdentity() {
        float s = (float) Math.sin(Math.PI / 8), c = (float) Math.cos(Math.PI / 8);
        // The 9X pose carries the same 45° turn as the head pose, while the mobile tracker pose is
        // the identity.
        assertArrayEquals(new float[] {0, s, 0, c}, api.GetHeadTrackerPose9X().GetQuaternion(), 1e-6f);
        assertArrayEquals(new float[] {0, 0, 0, 1}, api.GetMobileTrackerPose().GetQuaternion(), 0);
        api.RecenterHeadTracker();
        float[] matrix = api.GetHeadTrackerPose().GetRotationMatrix();
        // After recentering, the whole 4 × 4 matrix, translation included, is exactly the
        // identity.
        assertArrayEquals(new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, matrix, 0);
    }
}
