/*
 * Stand-in for Unity's player view (Unity is a host and is not rebuilt here). It is a plain
 * FrameLayout with only the members that TalteNexUnityPlayerActivity calls. It runs no game: each
 * call is logged under the tag "Unity", one line each, and input events are reported handled.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public UnityPlayer(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(context);
        Log.i(TAG, "create");
    }

    public void newIntent(Intent intent) { Log.i(TAG, "newIntent " + intent.getAction()); }

    public void destroy() { Log.i(TAG, "destroy"); }

    public void pause() { Log.i(TAG, "pause"); }

    public void resume() { Log.i(TAG, "resume"); }

    public void lowMemory() { Log.i(TAG, "lowMemory"); }

    public void configurationChanged(Configuration newConfig) { Log.i(TAG, "configurationChanged " + newConfig.orientation); }

    public void windowFocusChanged(boolean hasFocus) { Log.i(TAG, "windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent event) { Log.i(TAG, "injectEvent " + event); return true; }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) { Log.i(TAG, "onKeyUp " + keyCode); return true; }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { Log.i(TAG, "onKeyDown " + keyCode); return true; }

    @Override
    public boolean onTouchEvent(MotionEvent event) { Log.i(TAG, "onTouchEvent " + event.getActionMasked()); return true; }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) { Log.i(TAG, "onGenericMotionEvent " + event.getActionMasked()); return true; }
}
