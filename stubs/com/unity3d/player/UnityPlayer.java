// Stand-in for the Unity engine's player view, with only the members that this project calls. The
// real engine renders the game into it and delivers UnitySendMessage to its game objects.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
  // Messages go to the log under this tag, so a run shows what the engine would receive.
  public static final String TAG = "Unity";

  public static Activity currentActivity;

  public UnityPlayer(Context context) {
    super(context);
    if (context instanceof Activity) {
      currentActivity = (Activity) context;
    }
    // The engine's view takes focus, so it gets the key and motion events.
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  public static void UnitySendMessage(String gameObject, String methodName, String message) {
    Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
  }
}
