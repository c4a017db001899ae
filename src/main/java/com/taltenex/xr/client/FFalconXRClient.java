/*
 * Loads the native XR runtime, connects to the runtime's remote service and passes Android-side
 * state to native code through one shared instance. initAndroid loads the libraries, reads the
 * default display's refresh rate, starts watching the user-configuration provider and, for an
 * Activity on an integrated device, starts a per-frame vsync loop. bindService then connects to
 * the remote service. When the service connects, the configuration is read, a socket pair is split
 * between the service and native code, and lifecycle listeners get onReady. Disconnecting or
 * uninitAndroid releases the native connection and the observer.
 */
package com.taltenex.xr.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.taltenex.xr.sdk.FxrApi;
import com.taltenex.xr.sdk.IFFalconXrTube;
import com.taltenex.xr.sdk.exception.RuntimeLoadException;
import com.taltenex.xr.sdk.exception.VersionCheckException;
import com.taltenex.xr.sdk.listener.XRLifecycleListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FFalconXRClient extends FxrApi implements Choreographer.FrameCallback {

    /**
     * Created eagerly and handed out by Get; the protected constructor still allows subclasses.
     */
    private static final FFalconXRClient gClient = new FFalconXRClient();
    private IFFalconXrTube mRemote = null;
    private Context mContext = null;
    /**
     * A fresh latch is made by each bindService call and counted down once
     * onRemoteServiceConnected succeeds, which is what the API 29+ bind path waits on.
     */
    private CountDownLatch mLatch;
    /**
     * Static and assigned only on the UI thread in startVsync; doFrame dereferences it, and frame
     * callbacks are posted only after it is set.
     */
    private static Choreographer choreographerInstance = null;
    /**
     * Used until initAndroid reads the real rate, and sent to native code with every vsync
     * timestamp.
     */
    private float mDisplayRefreshRateHz = 60.0f;

    private static final String AUTHORITY = "com.taltenex.xr.provider";

    /**
     * The same URI is read by loadProfile and observed, with descendants included, so any change
     * under it triggers a reload.
     */
    private final Uri mUri = Uri.parse("content://" + AUTHORITY + "/userConfigs");
    private final XRObserver mXRObserver = new XRObserver(new Handler());
    /** Runs the service callbacks of every bindService call on API 29+. */
    private final ExecutorService mServiceExecutor = Executors.newSingleThreadExecutor();

    public static FFalconXRClient Get() {
        return gClient;
    }

    protected FFalconXRClient() {}

    /**
     * Loads the configuration before any socket work. It returns false on an I/O or binder
     * failure, and then the latch is not released and listeners are not told.
     */
    protected boolean onRemoteServiceConnected(IBinder service) {
        loadProfile();
        // A disconnect stopped the watch that initAndroid started, so each connect starts it anew.
        mContext.getContentResolver().unregisterContentObserver(mXRObserver);
        mContext.getContentResolver().registerContentObserver(mUri, true, mXRObserver);
        try {
            mRemote = IFFalconXrTube.Stub.asInterface(service);
            // One end of the socket pair goes to the remote service, the other to native code.
            ParcelFileDescriptor[] sockets = ParcelFileDescriptor.createSocketPair();
            ParcelFileDescriptor ours = sockets[0];
            ParcelFileDescriptor theirs = sockets[1];
            // The service receives its end over binder before our descriptor reaches native code.
            // The binder hands the service its own copy of its end, so our copy is closed either
            // way, and our own end too when the call fails.
            try {
                mRemote.Connect(theirs);
            } catch (RemoteException e) {
                ours.close();
                throw e;
            } finally {
                theirs.close();
            }
            EstablishServiceConnection(ours.getFd());
            // detachFd gives native code sole ownership of the raw descriptor, so closing the
            // ParcelFileDescriptor wrapper will not close the socket it uses.
            ours.detachFd();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (RemoteException e) {
            Log.e("TalteNexXR", "could not set socket pair to server: " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Always returns true. It runs from both the binder disconnect callback and uninitAndroid, so
     * release and unregistration can happen twice in one session. It needs mContext, set by a
     * completed initAndroid.
     */
    protected boolean onRemoteServiceDisconnected() {
        ReleaseServiceConnection();
        mContext.getContentResolver().unregisterContentObserver(mXRObserver);
        mRemote = null;
        return true;
    }

    @Override
    public boolean initAndroid(@NonNull Context context) throws RuntimeLoadException, VersionCheckException {
        // On failure nothing else is set up and mContext stays null, so the service methods cannot
        // be used.
        if(!loadLibrary(context))
            return false;
        super.initAndroid(context);
        bindEnvironment();
        context.getContentResolver().registerContentObserver(mUri, true, mXRObserver);
        final DisplayManager ds = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        final Display dp = ds.getDisplay(Display.DEFAULT_DISPLAY);
        // Sampled once here, so later refresh-rate changes are not seen by doFrame.
        mDisplayRefreshRateHz = dp.getRefreshRate();
        if (context instanceof Activity) {
            startVsync((Activity) context);
        }
        // Assigned last, so bindService, unbindService and loadProfile depend on initAndroid
        // having reached this line.
        mContext = context;
        return true;
    }

    @Override
    public void uninitAndroid() {
        onRemoteServiceDisconnected();
        if (mContext instanceof Activity) {
            stopVsync((Activity) mContext);
        }
        super.uninitAndroid();
    }

    /**
     * On API 29+ the callbacks run on the client's single-thread executor, and this call blocks for
     * up to 10 seconds on the latch. It returns false on timeout, interrupt, or when the service
     * cannot be found. On older versions the callbacks arrive on the main thread, so it returns
     * true once the bind request is accepted, without waiting.
     */
    public boolean bindService() {
        mLatch = new CountDownLatch(1);

        final Intent intent = new Intent();
        final ComponentName cn = new ComponentName(
                "com.taltenex.xr.runtime",
                "com.taltenex.xr.server.service.MonitorService");
        intent.setComponent(cn);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!mContext.bindService(intent, Context.BIND_AUTO_CREATE, mServiceExecutor, mServiceConnection)) {
                Log.e("TalteNexXR", "CANNOT find remote service");
                return  false;
            }
            try {
                boolean ret = mLatch.await(10, TimeUnit.SECONDS);
                if (!ret) {
                    Log.e("TalteNexXR", "TIMEOUT when wait for service connection callback");
                }
                return ret;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            if (!mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
                Log.e("TalteNexXR", "CANNOT find remote service");
                return false;
            }
        }

        return true;
    }

    /**
     * Releases the native side before unbinding. The system does not call onServiceDisconnected
     * for an unbind the client asks for, so listeners get no onSuspend here.
     */
    public boolean unbindService() {
        ReleaseServiceConnection();
        mContext.unbindService(mServiceConnection);
        return true;
    }

    /**
     * Runs on the UI thread because Choreographer.getInstance is per looper and frame callbacks
     * run on that looper. Removing before posting keeps at most one pending callback if this is
     * called twice. Nothing happens unless the IsIntegratedDevice configuration is true.
     */
    private void startVsync(Activity context) {
        context.runOnUiThread(new Thread() {
            public void run() {
                if ((boolean) GetConfiguration("IsIntegratedDevice")) {
                    choreographerInstance = Choreographer.getInstance();
                    choreographerInstance.removeFrameCallback(FFalconXRClient.this);
                    choreographerInstance.postFrameCallback(FFalconXRClient.this);
                }
            }
        });
    }

    private void stopVsync(Activity context) {
        context.runOnUiThread(new Thread() {
            public void run() {
                if ((boolean) GetConfiguration("IsIntegratedDevice")) {
                    if (choreographerInstance != null) {
                        choreographerInstance.removeFrameCallback(FFalconXRClient.this);
                    }
                }
            }
        });
    }

    /**
     * Choreographer callbacks fire once, so each frame forwards the timestamp and stored rate to
     * native code and then re-posts itself. The chain stops only when stopVsync removes the
     * pending callback.
     */
    public void doFrame(long frameTimeNanos) {
        NativeVsync(frameTimeNanos, mDisplayRefreshRateHz);
        choreographerInstance.postFrameCallback(this);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If socket setup fails, the latch is not counted down and bindService waits until its
            // timeout.
            if (onRemoteServiceConnected(service)) {
                mLatch.countDown();
                for (XRLifecycleListener callback : mLifecycleListenerList) {
                    callback.onReady();
                }
                Log.i("TalteNexXR", "FXRClient connect to remote service successfully");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onRemoteServiceDisconnected always returns true, so listeners always get onSuspend
            // here.
            if (onRemoteServiceDisconnected()) {
                for (XRLifecycleListener callback : mLifecycleListenerList) {
                    callback.onSuspend();
                }
                Log.i("TalteNexXR", "FXRClient disconnect with remote service");
            }
        }
    };

    /**
     * Reads the whole provider file into one buffer and hands it to native code only when the read
     * filled it and was non-empty. For example, size 512 with 512 bytes read is loaded, but 300
     * bytes read, or an empty file, leaves the previous configuration in place. The channel size
     * is cast to int.
     */
    private void loadProfile() {
        try (ParcelFileDescriptor fd = mContext.getContentResolver().openFileDescriptor(mUri, "r")) {
            // A provider that has just crashed gives no descriptor, and the previous configuration
            // stays.
            if (fd == null)
                return;
            FileInputStream fs = new FileInputStream(fd.getFileDescriptor());
            int size = (int) fs.getChannel().size();
            byte[] config = new byte[size];
            int len = fs.read(config);
            if (len == size && len > 0)
                LoadConfigFromMemory(config, config.length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private native int EstablishServiceConnection(int fd);
    private native void ReleaseServiceConnection();
    private native void NativeVsync(long timestamp_ns, float refresh_rate_hz);
    private native void LoadConfigFromMemory(byte[] config, int size);
    private native void SetSurface(Surface surface, int windowWidth, int windowHeight);
    private native void SetWindowFocus(boolean hasFocus);
    private native void EnableATW();
    private native void bindEnvironment();

    public boolean loadLibrary(Context ctx) throws RuntimeLoadException, VersionCheckException {
        return LocalLoader.loadLibrary(ctx);
    }

    /**
     * These wrappers call native code directly with no checks and rely on initAndroid having
     * loaded the libraries.
     */
    public void setSurface(Surface surface, int windowWidth, int windowHeight) {
        SetSurface(surface, windowWidth, windowHeight);
    }

    public void setWindowFocus(boolean hasFocus) {
        SetWindowFocus(hasFocus);
    }

    public void enableATW() {
        EnableATW();
    }

    private final class XRObserver extends ContentObserver {
        public XRObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            loadProfile();
            Log.d("TalteNexXR", "reload configurations");
        }
    }
}
