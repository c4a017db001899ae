/*
 * Hosts a UnityPlayer inside an OpenXRActivity and hands an on-screen SurfaceView's Surface to the
 * OpenXR base class. onCreate initializes the base, builds the player, stacks a SurfaceView on it
 * and gives the player to the base as its frame layout. surfaceChanged then passes the sized
 * surface on through setSurface. mUnityPlayer stays null until the constructor runs, so every
 * lifecycle, input and memory callback checks Ready() first and otherwise does only the base-class
 * work.
 */
package com.taltenex.xr.unity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import androidx.annotation.NonNull;

import com.taltenex.xr.openxr.OpenXRActivity;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

/// 在 OpenXRActivity 中承载 UnityPlayer，并将其屏幕 Surface 交给 OpenXR。
public class TalteNexUnityPlayerActivity extends OpenXRActivity implements IUnityPlayerLifecycleEvents, SurfaceHolder.Callback {

    protected UnityPlayer mUnityPlayer = null;
    /**
     * False means no player exists, so the forwarding methods below skip the call to Unity.
     */
    private boolean Ready()
    {
        return mUnityPlayer != null;
    }
    /**
     * Override this if you want to filter or change command line parameters for the Unity Player, for example by
     * using the Intent extras
     *
     * @param cmdLine command line arguments intended for the Unity Player
     * @return filtered command line
     */
    protected String updateUnityCommandLineArguments(String cmdLine)

    {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The finally block makes super.onCreate run even when setup throws, as Android requires;
        // the exception still propagates afterwards.
        try
        {
            // Initialize the super class first.
            super.Initialize();

            // Window features must be requested before content is added, so this comes ahead of
            // the layout handoff.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            // getStringExtra gives null when the "unity" extra is absent, and the default hook
            // passes that null back unchanged; the result is stored in the intent before the
            // player is built.
            String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
            getIntent().putExtra("unity", cmdLine);
            // The activity is both the context and the listener for the unload and quit callbacks
            // below.
            mUnityPlayer = new UnityPlayer(this, this);
            // Create a new SurfaceView and bring it to front to Unity Player.
            SurfaceView onScreenSurfaceView = new SurfaceView(this);
            mUnityPlayer.addView(onScreenSurfaceView);
            onScreenSurfaceView.bringToFront();
            // Registering this activity routes the surface and its size to surfaceChanged.
            onScreenSurfaceView.getHolder().addCallback(this);
            super.setFrameLayout(mUnityPlayer);

        }
        finally {
            super.onCreate(savedInstanceState);
        }
    }

    // Callback before Unity unloaded, moving current task to back.
    @Override
    public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    // Callback before Unity quitted.
    @Override
    public void onUnityPlayerQuitted() {
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Replace the stored intent with the new one and pass it on to Unity.
        setIntent(intent);
        // The intent is stored first, so it is kept even when no player exists yet.
        if (!Ready()) return;
        mUnityPlayer.newIntent(intent);
    }

    // Quit Unity
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (!Ready()) return;
        mUnityPlayer.destroy();
    }

    // Pause Unity
    @Override
    protected void onStop()
    {
        super.onStop();
        if (!Ready()) return;
        // Pause runs from both onPause and onStop, so the player can be paused twice in a row, for
        // example when the app moves to the background.
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onStart()
    {

        super.onStart();
        if (!Ready()) return;
        mUnityPlayer.resume();
    }

    // Pause Unity
    @Override
    protected void onPause()
    {
        super.onPause();
        if (!Ready()) return;
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override
    protected void onResume()
    {
        super.onResume();
        if (!Ready()) return;
        mUnityPlayer.resume();
    }

    // Low Memory Unity
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if (!Ready()) return;
        mUnityPlayer.lowMemory();
    }

    // Trim Memory Unity
    @Override
    public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        if (!Ready()) return;
        // Only TRIM_MEMORY_RUNNING_CRITICAL reaches Unity; every other level is left to the base
        // class.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            mUnityPlayer.lowMemory();
        }
    }

    // Notify Unity of the configuration change.
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (!Ready()) return;
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (!Ready()) return;
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Inject multiple-key events directly into UnityPlayer.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Without a player, every key event is reported unhandled and skips normal dispatch.
        if (!Ready()) return false;
        // ACTION_MULTIPLE goes straight to the player; other events take normal dispatch, which
        // can reach onKeyDown and onKeyUp below.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)     { if (!Ready()) return false; return mUnityPlayer.onKeyUp(keyCode, event); }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)   { if (!Ready()) return false; return mUnityPlayer.onKeyDown(keyCode, event); }
    @Override
    public boolean onTouchEvent(MotionEvent event)          { if (!Ready()) return false; return mUnityPlayer.onTouchEvent(event); }
    @Override
    public boolean onGenericMotionEvent(MotionEvent event)  { if (!Ready()) return false; return mUnityPlayer.onGenericMotionEvent(event); }

    /**
     * Nothing happens here; OpenXR gets the surface only once surfaceChanged supplies its size.
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
        // This runs after creation and again on each size change, so the base class always holds
        // the current Surface and dimensions.
        super.setSurface(surfaceHolder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {

    }
}
