package com.meltatia.webview;

import android.util.Log;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Map;

/**
 * Hands every permission result to each listener, in the order they were added. Listeners stay
 * registered, since a script may request permissions more than once.
 */
public class PermissionDispatcher {
  /**
   * The description is used only to name a failing listener in the log. The same listener added
   * twice is called twice.
   */
  private final ArrayList<Map.Entry<String, PermissionResultListener>> listeners = new ArrayList<>();

  public void addPermissionResultListener(String description, PermissionResultListener listener) {
    listeners.add(new SimpleImmutableEntry<>(description, listener));
  }

  /**
   * Every listener gets the same array objects, so a listener that changes them changes what later
   * listeners see.
   */
  public void dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    for (Map.Entry<String, PermissionResultListener> entry : listeners) {
      try {
        entry.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
      } catch (Exception e) {
        // Catch the error so it doesn't propagate and break other listeners.
        Log.e("PermissionDispatcher", "An exception occurred in the permission result listener " + entry.getKey(), e);
      }
    }
  }
}
