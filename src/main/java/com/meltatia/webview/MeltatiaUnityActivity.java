/*
 * Runs the Unity player activity with a UnityView as its content view, and forwards every
 * permission-request result to a PermissionDispatcher, where callers register listeners by
 * description.
 */
package com.meltatia.webview;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class MeltatiaUnityActivity extends UnityPlayerActivity {
  PermissionDispatcher permissionDispatcher = new PermissionDispatcher();

  public void addPermissionResultListener(String description, PermissionResultListener listener) {
    permissionDispatcher.addPermissionResultListener(description, listener);
  }

  @Override
  protected void onCreate (Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Set after super.onCreate, so this UnityView is the one shown and focused.
      mUnityPlayer = new UnityView(this);
      setContentView(mUnityPlayer);
      mUnityPlayer.requestFocus();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The superclass handles the result first.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Send the permission results to any listeners awaiting results.
    permissionDispatcher.dispatchPermissionResult(requestCode, permissions, grantResults);
  }
}
