package com.meltatia.webview;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

/**
 * The engine's player view that MeltatiaUnityActivity sets as its content.
 */
public class UnityView extends UnityPlayer {
  /**
   * The tests expect the activity passed here to become UnityPlayer.currentActivity.
   */
  public UnityView(Context context) {
    super(context);
  }
}
