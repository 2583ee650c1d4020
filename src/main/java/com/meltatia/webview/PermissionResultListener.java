package com.meltatia.webview;

/**
 * Receives the permission results that MeltatiaUnityActivity gets, such as those that Unity's
 * scripts wait for.
 */
public interface PermissionResultListener {
  /**
   * Gets every result, including those of requests made by other listeners, so check requestCode.
   */
  void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
