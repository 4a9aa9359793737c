// Stand-in for the Unity engine's UnityPlayer, which is not part of this project:
// it only logs each message that the game's scripts would receive.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity would call methodName on the named GameObject; this stub calls nothing and only
        // writes a space-joined line that tests match exactly.
        Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
    }
}
