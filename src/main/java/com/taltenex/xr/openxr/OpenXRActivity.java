/*
 * Hosts an XR runtime session and places a caller-supplied FrameLayout either in this activity's
 * own window or on an external wide display through a TalteNexPresentation. Initialize, which gets
 * the runtime client and sets the ready flag, and setFrameLayout must both run before onCreate;
 * otherwise every lifecycle hook returns early. On non-integrated devices, a scan of presentation
 * displays and a display listener choose the target display. The presentation is rebuilt when a
 * qualifying display appears and dismissed when that display is removed. Lifecycle events from the
 * client drive the 3D mode switch and close the activity on suspend.
 */
package com.taltenex.xr.openxr;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.widget.FrameLayout;

import com.taltenex.xr.client.FFalconXRClient;
import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.base.FXRLoaderErrno;
import com.taltenex.xr.sdk.exception.RuntimeLoadException;
import com.taltenex.xr.sdk.exception.VersionCheckException;
import com.taltenex.xr.sdk.listener.XRLifecycleListener;

public class OpenXRActivity extends Activity
{
    private FFalconXRClient mClient = null;
    private DisplayManager mDisplayManager;
    private Display mTargetDisplay;
    private FrameLayout mFrameLayout = null;
    private TalteNexPresentation mPresentation = null;
    private final static int kMaxNormalScreenWidth = 1920;
    private boolean mRuntimeReady = false;

    /**
     * The client must accept this activity before the loader library is loaded. The ready flag is
     * set before listener registration and service binding, so an onReady delivered after either
     * call passes its check.
     */
    public boolean Initialize() throws RuntimeLoadException, VersionCheckException {
        mClient = (FFalconXRClient)FxrApi.Get();

        if(!mClient.initAndroid(this))
            throw new RuntimeException("Error occurs when initialize TalteNex Runtime");

        System.loadLibrary("openxr_loader");
        mRuntimeReady = true;

        if(!mClient.registerLifecycleListener(mXRLifecycleListener))
            throw new RuntimeLoadException(FXRLoaderErrno.SERVICE_DO_NOT_EXIST);

        if( !mClient.bindService()) {
            // Not ready after all, so onCreate leaves the activity empty and this error propagates.
            mRuntimeReady = false;
            throw new RuntimeLoadException(FXRLoaderErrno.SERVICE_BIND_ERR);
        }

        return true;
    }

    private boolean Ready()
    {
        return mRuntimeReady;
    }


    /**
     * Tracks displays connected after onCreate; the callbacks run on the main-looper handler
     * passed at registration.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Log.d("TalteNexXR", "mDisplayListener onDisplayAdded call back !");
            Display display = mDisplayManager.getDisplay(displayId);

            // setTargetDisplay assigns only when the display qualifies, so mTargetDisplay keeps
            // any earlier value when this one does not.
            setTargetDisplay(display);
            if(mTargetDisplay != null)
                startUnityPresentation();
        }

        @Override
        public void onDisplayRemoved(int displayId) {
            // Removal of any display other than the current target is ignored.
            if(mTargetDisplay == null || mTargetDisplay.getDisplayId() != displayId)
                return;

            // The presentation is dismissed first so the frame layout is detached before the
            // target is forgotten.
            releasePresentation();
            mTargetDisplay = null;
        }

        @Override
        public void onDisplayChanged(int displayId) {

        }
    };
    private final XRLifecycleListener  mXRLifecycleListener = new XRLifecycleListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onReady() {
            if(!Ready()) {
                return;
            }

            // Switch to 3D mode if the device is not integrated
            // and no presentation display has been picked
            // (on the UI thread, after onCreate has looked for one)
            runOnUiThread(() -> {
                if (!((boolean)mClient.GetConfiguration("IsIntegratedDevice")))
                {
                    if (mTargetDisplay == null)
                        mClient.SwitchTo3DMode();
                }
            });
        }

        @Override
        public void onSuspend() {
            // Suspension from the runtime ends the activity, which leads into the cleanup in
            // onDestroy.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If Initialize has not succeeded, the activity stays empty and no display listener is
        // registered.
        if(!Ready())
            return;

        if ( mFrameLayout == null )
            throw new RuntimeException("Need to set FrameLayout in advance!");

        // Non-integrated devices render to an external display; integrated ones show the layout in
        // this activity's own window.
        if(!(boolean)mClient.GetConfiguration("IsIntegratedDevice"))
        {
            Handler uiHandler = new Handler(getMainLooper());
            mDisplayManager = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
            mDisplayManager.registerDisplayListener(mDisplayListener, uiHandler);
            Display[] displays = mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);

            // Stops at the first qualifying presentation display; if none qualifies, the listener
            // waits for one to be added.
            for (Display display : displays) {
                setTargetDisplay(display);
                if (mTargetDisplay != null) {
                    startUnityPresentation();
                    return;
                }
            }
        }
        else
        {
            this.setContentView(mFrameLayout);
            mFrameLayout.requestFocus();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(!Ready())
            return;

        // Mirrors onCreate: the presentation and the display listener exist only on non-integrated
        // devices.
        if( ! (boolean)mClient.GetConfiguration("IsIntegratedDevice"))
        {
            releasePresentation();
            mDisplayManager.unregisterDisplayListener( mDisplayListener );
        }
        mClient.unbindService();
        mClient.unregisterLifecycleListener(mXRLifecycleListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(!Ready())
            return;

        mClient.setWindowFocus(hasFocus);
    }

    /**
     * A display becomes the target only when its real width is greater than kMaxNormalScreenWidth.
     * For example, a width of 3840 qualifies, while 1920 does not because the test is strictly
     * greater. On Android S and later, the display must also report product info named
     * SmartGlasses.
     */
    private void setTargetDisplay(Display display)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            DeviceProductInfo devInfo = display.getDeviceProductInfo();
            // Displays without product info cannot be the glasses
            if (devInfo == null)
                return;

            Log.i("TalteNexXR", "Display added: name =" + devInfo.getName() + ", pid=" + devInfo.getProductId());
            Log.i("TalteNexXR", "Display width =" + display.getWidth() + ", height=" + display.getHeight());

            if ("SmartGlasses".equals(devInfo.getName())) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);

                if( metrics.widthPixels > kMaxNormalScreenWidth)
                    mTargetDisplay = display;
            }
        }
        else
        {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            if( metrics.widthPixels > kMaxNormalScreenWidth)
                mTargetDisplay = display;
        }
    }

    private void startUnityPresentation()
    {
        // Runs on the UI thread so the dialog is created and shown on the main thread. Any earlier
        // presentation is dismissed first, which frees the frame layout from its old container.
        runOnUiThread( () -> {
            releasePresentation();
            mPresentation = new TalteNexPresentation(this, mTargetDisplay, mFrameLayout);
            mPresentation.show();
        });
    }

    private void releasePresentation()
    {
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }


    /**
     * Must be called before onCreate, which throws when no layout has been set after a successful
     * Initialize.
     */
    protected void setFrameLayout(FrameLayout frameLayout)
    {
        mFrameLayout = frameLayout;
    }
    protected void setSurface(Surface surface, int width, int height)
    {
        if(!Ready())
            return;

        mClient.setSurface(surface, width, height);
    }

    public void enableATW()
    {
        mClient.enableATW();
    }

}
