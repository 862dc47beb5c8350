// Stand-in for the Unity engine's UnityPlayer: the engine can't run here. It keeps the current
// activity and logs each message that the library sends to a game object, for the example and tests.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnityPlayer";
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + " " + methodName + " " + message);
    }
}
