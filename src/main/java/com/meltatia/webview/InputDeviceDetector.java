package com.meltatia.webview;

import android.app.Activity;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyCharacterMap;

import com.unity3d.player.UnityPlayer;

/**
 * Reports to a Unity object whether a mouse is present and how many physical full keyboards are
 * connected. addListener always triggers an initial report.
 */
public class InputDeviceDetector {

  private final String TAG = "InputDeviceDetector";

  private InputManager inputManager;
  private boolean mouseConnected;
  private String callbackObject;
  private int keyboardCount = 0;
  private boolean listening;

  /// Updates the mouse connection state and notifies the Unity application if the state has changed.
  private void updateMouseState(boolean forceNotification) {
    int[] deviceIds = inputManager.getInputDeviceIds();
    boolean connected = false;
    for (int deviceId : deviceIds) {
      if (isMouseDevice(deviceId)) {
        connected = true;
      }
    }
    // The forced call lets addListener report the current state even when it hasn't changed. The
    // new state is stored even if no callback is set, so that change is not sent again later.
    if (mouseConnected != connected || forceNotification) {
      mouseConnected = connected;
      if (callbackObject != null) {
        UnityPlayer.UnitySendMessage(callbackObject, "HandleMouseConnectionStateChanged", mouseConnected ? "true" : "false");
      } else {
        Log.i(TAG, "Not notifying the application of a mouse configuration change, since the input change listener has not been set yet.");
      }
    }
  }

  private boolean isKeyboardDevice(int deviceId) {
    InputDevice device = inputManager.getInputDevice(deviceId);
    int keyboardType = device.getKeyboardType();
    int keyCharacterMapType = device.getKeyCharacterMap().getKeyboardType();
    boolean isVirtual = device.isVirtual();
    // Only non-virtual devices that are alphabetic with a FULL key character map count, so
    // on-screen keyboards and numeric keypads are excluded.
    return keyboardType == InputDevice.KEYBOARD_TYPE_ALPHABETIC &&
            keyCharacterMapType == KeyCharacterMap.FULL &&
            !isVirtual;
  }

  /// Updates the keyboard count and notifies the Unity application if the count has changed.
  private void updateKeyboardCount(boolean forceNotification) {
    int[] deviceIds = inputManager.getInputDeviceIds();
    int keyboardCountTemp = 0;
    for (int deviceId : deviceIds) {
      if (isKeyboardDevice(deviceId)) {
        keyboardCountTemp += 1;
      }
    }
    if (keyboardCount != keyboardCountTemp || forceNotification) {
      keyboardCount = keyboardCountTemp;
      if (callbackObject != null) {
        UnityPlayer.UnitySendMessage(callbackObject, "HandleNumberOfConnectedKeyboardsChanged", Integer.toString(keyboardCount));
      } else {
        Log.i(TAG, "Not notifying the application of a keyboard configuration change, since the keyboard change listener has not been set yet.");
      }
    }
  }

  private boolean isMouseDevice(int deviceId) {
    InputDevice device = inputManager.getInputDevice(deviceId);
    int vendorId = device.getVendorId();
    boolean isVirtual = device.isVirtual();
    boolean isExcludedDevice = isVirtual || vendorId == 0 || vendorId == 1 || vendorId == 0x2833;
    boolean isMouse = false;
    if (isExcludedDevice) {
      // Virtual devices and devices with these vendor IDs aren't counted as mice.
      return false;
    }

    // All SOURCE_MOUSE bits must match. SOURCE_MOUSE shares its pointer class bit with
    // touchscreens, so a plain nonzero test would also count those.
    isMouse = (device.getSources() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE;

    // Daydream controllers aren't counted as mice.
    if (isMouse && device.getName().toLowerCase().contains("daydream")) {
      isMouse = false;
    }
    return isMouse;

  }


  /**
   * Adds a listener that will be notified of device configuration changes.
   * @param callbackObject The name of the Unity game object passed to UnitySendMessage() when an event occurs.
   */
  public void addListener(String callbackObject) {
    // Each call replaces the target, so only the latest object receives messages.
    this.callbackObject = callbackObject;
    Activity activity = UnityPlayer.currentActivity;
    if (inputManager == null) {
      inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
    }

    // Check the mouse state and notify the application.
    updateMouseState(true);

    // Check the keyboard count and notify the application.
    updateKeyboardCount(true);

    // Listen for input device changes. One device listener serves every call, since it reports
    // to the latest target.
    if (listening) {
      return;
    }
    listening = true;
    inputManager.registerInputDeviceListener(new InputManager.InputDeviceListener() {
      @Override
      public void onInputDeviceAdded(int deviceId) {
        // Any add, change or remove rescans every device; the device id argument is not used.
        updateMouseState(false);
        updateKeyboardCount(false);
      }

      @Override
      public void onInputDeviceChanged(int deviceId) {
        updateMouseState(false);
        updateKeyboardCount(false);
      }

      @Override
      public void onInputDeviceRemoved(int deviceId) {
        updateMouseState(false);
        updateKeyboardCount(false);
      }
    }, null);
  }
}
