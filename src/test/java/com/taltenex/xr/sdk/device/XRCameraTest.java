package com.taltenex.xr.sdk.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.hardware.HardwareBuffer;
import android.os.Looper;

import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.base.XRImage;
import com.taltenex.xr.sdk.listener.ICameraImageAvailable;
import com.taltenex.xr.server.GlassesProvider;
import com.taltenex.xr.server.XRHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class XRCameraTest {
    /**
     * JUnit builds a new test object for each test, so each test gets a fresh camera 0. stop()
     * closes it even when the test never opened it or already closed it.
     */
    private final XRCamera camera = new XRCamera("0");

    @Before
    public void start() throws Exception {
        XRHost.install("stubs/runtime/glasses.properties");
        FxrApi.Get().initAndroid(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        camera.close();
        FxrApi.Get().uninitAndroid();
    }

    /** Describes each image as it arrives. */
    private static class Images implements ICameraImageAvailable {
        /**
         * The list is synchronized because camera callbacks add to it from other threads while the
         * test reads it.
         */
        final List<String> seen = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onImageAvailable(HardwareBuffer frame, long timestamp, int width, int height) {
            seen.add("buffer " + frame.getWidth() + "x" + frame.getHeight() + " format " + frame.getFormat());
        }

        @Override
        public void onImageAvailable(int texture, long timestamp, int width, int height) {
            seen.add("texture " + width + "x" + height);
        }

        @Override
        public void onImageAvailable(XRImage frame, long timestamp, int width, int height) {
            // A single plane is taken to be JPEG and decoded to check its size; otherwise the
            // three YUV plane lengths are recorded.
            if (frame.planes.length == 1) {
                byte[] jpeg = new byte[frame.lengths[0]];
                frame.planes[0].get(jpeg);
                try {
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
                    seen.add("jpeg " + image.getWidth() + "x" + image.getHeight());
                } catch (Exception e) {
                    seen.add("jpeg unreadable: " + e);
                }
            } else {
                // For a 320 × 240 frame this gives 76800 bytes of Y (320 × 240) and 19200 bytes
                // for each of the two quarter-size chroma planes.
                seen.add("yuv " + frame.width + "x" + frame.height + " " + frame.lengths[0] + " " + frame.lengths[1]
                        + " " + frame.lengths[2]);
            }
        }

        /**
         * Polls for up to 5 s and accepts more than count images, since previews keep sending. It
         * returns only the first image's description.
         */
        String await(int count) throws InterruptedException {
            for (int i = 0; i < 250 && seen.size() < count; i++)
                Thread.sleep(20);
            assertTrue(seen.size() >= count);
            return seen.get(0);
        }
    }

    @Test
    public void theHelperListsCamerasWithTheirResolutionsAndOrientation() {
        String[] cameras = XRCameraHelper.getCameraList();
        assertEquals(1, cameras.length);
        assertEquals("0", cameras[0]);
        XRCameraHelper.SIZE[] sizes = XRCameraHelper.getSupportedResolutions("0");
        assertEquals(2, sizes.length);
        assertEquals(1280, sizes[0].width);
        assertEquals(720, sizes[0].height);
        assertEquals(640, sizes[1].width);
        assertEquals(480, sizes[1].height);
        assertEquals(90, XRCameraHelper.getOrientation("0"));
        // A camera id that is not listed gives null rather than an empty array.
        assertNull(XRCameraHelper.getSupportedResolutions("9"));

        ContentValues odd = new ContentValues();
        // Three numbers make one complete width, height pair, and the leftover 640 is dropped.
        odd.put("Camera.0.Resolutions", "1280,720,640");
        RuntimeEnvironment.getApplication().getContentResolver().update(GlassesProvider.USER_CONFIGS, odd, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, XRCameraHelper.getSupportedResolutions("0").length);
    }

    @Test
    public void previewsSendFramesInTheRequestedFormatAndSizeUntilStopped() throws Exception {
        assertEquals(0, camera.open());
        Images yuv = new Images(), rgba = new Images(), oes = new Images();

        long plain = camera.startPreviewChannel(320, 240, XRCamera.FORMAT.kImageMemoryYUV420, yuv);
        // With the crop region {-1, -1, 640, 480}, the buffer arrives at the crop's 640 × 480
        // instead of the requested 1280 × 720.
        long cropped = camera.startPreviewChannelWithParameters(1280, 720, 30, XRCamera.FORMAT.kImageHardwareBufferRGBA32,
                Map.of(XRCamera.PROPERTY.XR_CAMERA_PROPERTY_MEMORY_SOFTWARE_CROP_REGION, new long[] {-1, -1, 640, 480}),
                XRCamera.FLAG.XR_CAMERA_FLAG_MAX_FRAMERATE_WHEN_AE_CONVERGEING, rgba);
        long texture = camera.startPreviewChannelWithParameters(640, 480, 60, XRCamera.FORMAT.kImageTextureOES, oes);
        assertNotEquals(0, plain);
        assertNotEquals(0, cropped);
        assertNotEquals(0, texture);
        assertEquals("yuv 320x240 76800 19200 19200", yuv.await(2));
        assertEquals("buffer 640x480 format " + HardwareBuffer.RGBA_8888, rgba.await(2));
        // await(2) waits for at least two frames per channel but compares only the first.
        assertEquals("texture 640x480", oes.await(2));

        assertEquals(0, camera.stopPreviewChannel(plain));
        int frames = yuv.seen.size();
        Thread.sleep(100);
        // After the stop returns 0, no more YUV frames arrive over 100 ms.
        assertEquals(frames, yuv.seen.size());
    }

    @Test
    public void aPictureIsOneImageInTheRequestedFormatAndSize() throws Exception {
        assertEquals(0, camera.open());
        Images jpeg = new Images(), rgb = new Images();

        assertEquals(0, camera.takePicture(640, 480, XRCamera.FORMAT.kImageMemoryJPEG, jpeg));
        // Here the crop region {0, 0, 320, 200} gives a 320 × 200 RGB565 buffer, although 1280 ×
        // 720 was asked for.
        assertEquals(0, camera.takePictureWithParameters(1280, 720, XRCamera.FORMAT.kImageHardwareBufferRGB565,
                Map.of(XRCamera.PROPERTY.XR_CAMERA_PROPERTY_MEMORY_SOFTWARE_CROP_REGION, new long[] {0, 0, 320, 200}),
                XRCamera.FLAG.XR_CAMERA_FLAG_DEFAULT, rgb));
        assertEquals("jpeg 640x480", jpeg.await(1));
        assertEquals("buffer 320x200 format " + HardwareBuffer.RGB_565, rgb.await(1));
        Thread.sleep(100);
        // A picture delivers exactly one image; nothing more arrives after a further 100 ms.
        assertEquals(1, jpeg.seen.size());
    }

    @Test
    public void aCameraThatIsNotOpenDoesNothing() {
        Images images = new Images();
        // Camera 9 is not listed, so open returns -1.
        assertEquals(-1, new XRCamera("9").open());
        for (int round = 0; round < 2; round++) {
            // On a closed camera, starting a preview returns channel 0, which means no channel,
            // while stopping and taking pictures return -1.
            assertEquals(0, camera.startPreviewChannel(640, 480, XRCamera.FORMAT.kImageMemoryYUV420, images));
            assertEquals(0, camera.startPreviewChannelWithParameters(640, 480, 30, XRCamera.FORMAT.kImageMemoryYUV420, 0, images));
            assertEquals(-1, camera.stopPreviewChannel(1));
            assertEquals(-1, camera.takePicture(640, 480, XRCamera.FORMAT.kImageMemoryJPEG, images));
            assertEquals(-1, camera.takePictureWithParameters(640, 480, XRCamera.FORMAT.kImageMemoryJPEG, 0, images));
            // Open, then closed again: the second round meets a closed camera.
            assertEquals(0, camera.open());
            camera.close();
        }
        // No callback ran in either round.
        assertTrue(images.seen.isEmpty());
    }

    @Test
    public void theDeprecatedCameraKeepsItsLatestFrameWhileOpen() {
        FxrApi api = FxrApi.Get();
        ContentValues sizes = new ContentValues();
        // The file now lists 640 × 480 before 1280 × 720. OpenCamera gives 640 × 480 frames, and
        // OpenMaxResCamera gives a 1280-wide RGBA buffer.
        sizes.put("Camera.0.Resolutions", "640,480,1280,720");
        RuntimeEnvironment.getApplication().getContentResolver().update(GlassesProvider.USER_CONFIGS, sizes, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        api.OpenCamera();
        // 640 × 480 × 3 / 2 = 460800 bytes, the size of one YUV420 frame.
        assertEquals(640 * 480 * 3 / 2, api.GetLatestFrame().length);
        api.CloseCamera();
        // After CloseCamera both latest-frame getters return null.
        assertNull(api.GetLatestFrame());
        assertNull(api.GetLatestBuffer());
        api.OpenMaxResCamera();
        HardwareBuffer buffer = api.GetLatestBuffer();
        assertEquals(1280, buffer.getWidth());
        assertEquals(HardwareBuffer.RGBA_8888, buffer.getFormat());
        api.CloseCamera();

        // The array holds two 3-D points. The first, (0.2, -0.1, 2), divides by z to (0.1, -0.05)
        // and maps to (fx·0.1 + cx, fy·-0.05 + cy). The second, (0, 0, 1), lands on (cx, cy).
        float[] uv = api.Projection(0, new float[] {0.2f, -0.1f, 2, 0, 0, 1}, 2);
        float[] k = api.getCameraInstriParameters();
        assertArrayEquals(new float[] {k[0] * 0.1f + k[2], k[1] * -0.05f + k[3], k[2], k[3]}, uv, 1e-3f);
    }
}
