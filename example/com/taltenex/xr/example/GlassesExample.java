/*
 * The start: launches TalteNexUnityPlayerActivity under Robolectric, with the glasses runtime
 * stand-in (stubs/runtime/) doing the host's part for the glasses file given by -Dglasses=FILE,
 * and then uses the SDK as an app would, printing what comes back. Run it with
 *   mvn -q test -Dtest=GlassesExample -Dglasses=example/glasses-integrated.properties
 */
package com.taltenex.xr.example;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.ViewGroup;

import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.FxrConstant;
import com.taltenex.xr.sdk.base.FXRDeviceInfo;
import com.taltenex.xr.sdk.base.FXRPoseInfo;
import com.taltenex.xr.sdk.base.FXRStateEvent;
import com.taltenex.xr.sdk.base.XRImage;
import com.taltenex.xr.sdk.device.XRCamera;
import com.taltenex.xr.sdk.device.XRCameraHelper;
import com.taltenex.xr.sdk.listener.ICameraImageAvailable;
import com.taltenex.xr.sdk.listener.IMUEventListener;
import com.taltenex.xr.sdk.listener.StateEventAdapter;
import com.taltenex.xr.server.XRHost;
import com.taltenex.xr.server.service.MonitorService;
import com.taltenex.xr.unity.TalteNexUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlassesExample {
    private static void print(String what, Object value) {
        System.out.println(">> " + what + ": " + value);
    }

    @Test
    public void run() throws Exception {
        // Reads the system property taltenex.glasses, prints it and hands the same value to
        // XRHost.install.
        String glasses = System.getProperty("taltenex.glasses");
        print("glasses file", glasses);
        MonitorService service = XRHost.install(glasses);
        // setup() takes the activity through create, start, resume and visible in one call. The
        // controller is kept to drive pause, stop and destroy at the end.
        ActivityController<TalteNexUnityPlayerActivity> controller =
                Robolectric.buildActivity(TalteNexUnityPlayerActivity.class).setup();
        TalteNexUnityPlayerActivity activity = controller.get();
        // Three frames go by; on integrated glasses each one reaches the runtime.
        for (int frame = 0; frame < 3; frame++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This is true only when the content view has at least one child and its first child is a
        // UnityPlayer. The count check short-circuits before getChildAt(0) is called.
        print("Unity player in the activity's own window", content.getChildCount() > 0 && content.getChildAt(0) instanceof UnityPlayer);
        // Prints one line per display in the presentation category, with its physical mode size.
        // Nothing is printed when the list is empty.
        for (Display display : activity.getSystemService(DisplayManager.class).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION))
            print("presentation display", display.getName() + " " + display.getMode().getPhysicalWidth() + "x" + display.getMode().getPhysicalHeight());

        FxrApi api = FxrApi.Get();
        // Only two state handlers are overridden, so only volume changes and device-info answers
        // are printed. Other state events pass without output.
        StateEventAdapter state = new StateEventAdapter() {
            @Override public void onVolumeChanged() { print("state", "volume changed"); }
            @Override public void onDeviceInfoResponseArrived(FXRDeviceInfo info) { print("state", "device info of " + info.GetDeviceID()); }
        };
        api.registerStateEventListener(state);
        // IMUEventListener is given as a lambda, and only the accelerometer values and the
        // timestamp are printed.
        IMUEventListener imu = (acc, gyro, mag, time) -> print("imu", Arrays.toString(acc) + " at " + time);
        api.registerIMUEventListener(imu);
        // Events are injected only after both listeners are registered, so each event has a
        // listener to reach.
        service.sendState(FXRStateEvent.STATE_VOLUME_CHANGED);
        service.sendState(FXRStateEvent.STATE_DEVICEINFO_RESPONSE_ARRIVED);
        // The accelerometer is {0, 9.81, 0}, the gyroscope is all zero, the magnetometer is {20,
        // 0, -40} and the timestamp is 1000.
        service.sendImu(new float[] {0, 9.81f, 0}, new float[] {0, 0, 0}, new float[] {20, 0, -40}, 1000);
        // Listeners are called on another thread, as the polling in FxrApiTest shows, so this
        // pause lets their lines print before the queries below run.
        Thread.sleep(300);

        print("supports whisper", api.supportWhisper());
        print("supports 120 fps", api.support120fps());
        print("volume", api.getAudioVolume() + " of " + api.getAudioMaxVolume());
        print("luminance", api.getLuminance() + " of " + api.getMaxLuminance());
        print("panel frame rate", api.getPanelFrameRate());
        // Prints the boolean that the label calls side by side; nothing in this example changes
        // it.
        print("display mode (side by side)", api.getDisplayMode());
        for (FxrConstant.FXREye eye : FxrConstant.FXREye.values()) {
            // Each eye's render transform and intrinsics come back as nested float arrays, so
            // deepToString prints every row.
            print(eye + " render from camera", Arrays.deepToString(api.getRenderFromCamera(eye)));
            print(eye + " render intrinsics", Arrays.deepToString(api.getRenderInstriParameters(eye)));
        }
        FXRPoseInfo pose = api.GetHeadTrackerPose();
        print("head pose quaternion", Arrays.toString(pose.GetQuaternion()));
        print("head pose, left hand", Arrays.toString(pose.GetQuaternionLeftHand()));
        // A command to the glasses, and its effect.
        api.SetAudioVolume((byte) 11);
        // Reads the volume back right after SetAudioVolume(11) to show the command's effect.
        print("volume after SetAudioVolume(11)", api.getAudioVolume());
        api.RecenterHeadTracker();
        // The pose is read again after RecenterHeadTracker; FxrApiTest expects the identity
        // rotation at this point.
        print("head pose after recentering", Arrays.toString(api.GetHeadTrackerPose().GetQuaternion()));

        // Every later camera call uses cameras[0], so a glasses file that lists no cameras makes
        // that index throw ArrayIndexOutOfBoundsException.
        String[] cameras = XRCameraHelper.getCameraList();
        print("cameras", Arrays.toString(cameras));
        for (XRCameraHelper.SIZE size : XRCameraHelper.getSupportedResolutions(cameras[0]))
            print("camera " + cameras[0] + " resolution", size.width + "x" + size.height);
        print("camera " + cameras[0] + " orientation", XRCameraHelper.getOrientation(cameras[0]));
        XRCamera camera = new XRCamera(cameras[0]);
        // open returns 0 when the camera opened. The preview and picture calls below rely on that,
        // because XRCameraTest shows they do nothing on a closed camera.
        print("open camera " + cameras[0], camera.open());
        ICameraImageAvailable images = new ICameraImageAvailable() {
            @Override
            public void onImageAvailable(XRImage frame, long timestamp, int width, int height) {
                // Only the XRImage callback is overridden, so this listener prints memory images:
                // YUV420 arrives in three planes and JPEG in one, as XRCameraTest's listener tells
                // them apart.
                print("image", width + "x" + height + " in " + frame.planes.length + " plane(s) of " + Arrays.toString(frame.lengths) + " bytes");
            }
        };
        // Returns a channel id, which is nonzero when the preview started; stopPreviewChannel
        // needs that id.
        long channel = camera.startPreviewChannel(640, 480, XRCamera.FORMAT.kImageMemoryYUV420, images);
        // Lets a few preview frames reach the listener before the channel is stopped.
        Thread.sleep(100);
        print("stop preview", camera.stopPreviewChannel(channel));
        // The picture goes to the same listener, and the 200 ms pause below gives it time to
        // arrive before the camera closes.
        print("take picture", camera.takePicture(1280, 720, XRCamera.FORMAT.kImageMemoryJPEG, images));
        Thread.sleep(200);
        camera.close();
        // Camera 7 is not in the glasses' camera list, so open is expected to return -1, as camera
        // 9 does in XRCameraTest.
        print("open camera 7, which the glasses don't have", new XRCamera("7").open());

        api.unregisterIMUEventListener(imu);
        api.unregisterStateEventListener(state);
        controller.pause().stop().destroy();
        // Prints true once the controller has destroyed the activity.
        print("activity destroyed", activity.isDestroyed());
    }
}
