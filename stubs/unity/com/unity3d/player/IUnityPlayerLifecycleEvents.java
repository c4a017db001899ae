/*
 * Stand-in for Unity's player lifecycle callback interface (Unity is a host and is not rebuilt
 * here): only the two callbacks that TalteNexUnityPlayerActivity implements.
 */
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
