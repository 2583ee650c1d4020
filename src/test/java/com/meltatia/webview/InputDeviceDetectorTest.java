/*
 * Robolectric tests of InputDeviceDetector: each test launches the app, adds devices to the shadow
 * input manager, registers a detector for a game object and reads the engine messages it sent. The
 * detector is expected to send the mouse state and then the keyboard count as soon as it is
 * registered. After that, it sends only the values that a system device notice changes.
 */
package com.meltatia.webview;

import static com.meltatia.webview.MeltatiaExample.device;
import static com.meltatia.webview.MeltatiaExample.engineMessages;
import static com.meltatia.webview.MeltatiaExample.notifyDevice;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
public class InputDeviceDetectorTest {
  /**
   * Engine messages read as object.method(argument), so the expected strings join the object "Obj"
   * to these method names and add the argument.
   */
  private static final String MOUSE = "Obj.HandleMouseConnectionStateChanged";
  private static final String KEYBOARDS = "Obj.HandleNumberOfConnectedKeyboardsChanged";
  private ShadowInputManager inputManager;

  @Before
  public void launch() throws Exception {
    // Launching first creates the app's activity, and the shadow of its input manager is what lets
    // tests add devices.
    inputManager = shadowOf(MeltatiaExample.launch().getSystemService(InputManager.class));
  }

  private void add(int id, String name, int vendorId, int sources, int keyboardType) {
    inputManager.addInputDevice(device(id, name, vendorId, sources, keyboardType));
  }

  private void addMouse(int id, String name, int vendorId) {
    add(id, name, vendorId, InputDevice.SOURCE_MOUSE, InputDevice.KEYBOARD_TYPE_NONE);
  }

  private void addKeyboard(int id, int keyboardType) {
    // Every test keyboard shares one name and vendor id, so only its id and keyboard type vary.
    add(id, "Keyboard", 0x046d, InputDevice.SOURCE_KEYBOARD, keyboardType);
  }

  @Test
  public void reportsAtOnceThenWhenAMouseIsPlugged() {
    addKeyboard(10, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
    // Registering alone sends both values, the mouse state first.
    new InputDeviceDetector().addListener("Obj");
    assertEquals(Arrays.asList(MOUSE + "(false)", KEYBOARDS + "(1)"), engineMessages());
    addMouse(11, "USB Mouse", 0x046d);
    // The added notice is sent by hand, as the system would send it after a plug; only the changed
    // mouse state follows.
    notifyDevice(MeltatiaExample.DEVICE_ADDED, 11);
    assertEquals(Arrays.asList(MOUSE + "(true)"), engineMessages());
  }

  @Test
  public void excludedDevicesAreNoMice() {
    addMouse(-5, "Virtual Mouse", 0x046d);
    addMouse(20, "Mouse", 0);
    addMouse(21, "Mouse", 1);
    addMouse(22, "Mouse", 0x2833);
    addMouse(23, "Google Daydream Controller", 0x18d1);
    add(24, "Touchscreen", 0x046d, InputDevice.SOURCE_TOUCHSCREEN, InputDevice.KEYBOARD_TYPE_NONE);
    new InputDeviceDetector().addListener("Obj");
    assertEquals(MOUSE + "(false)", engineMessages().get(0));
  }

  @Test
  public void onlyPhysicalAlphabeticKeyboardsAreCounted() {
    // The virtual keyboard and the non-alphabetic one are left out, so only 31 and 32 are counted.
    addKeyboard(-6, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
    addKeyboard(30, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
    addKeyboard(31, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
    addKeyboard(32, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
    new InputDeviceDetector().addListener("Obj");
    // Index 1 is the keyboard count, since the mouse state is sent first.
    assertEquals(KEYBOARDS + "(2)", engineMessages().get(1));
  }

  @Test
  public void nothingIsSentWhenNothingChanged() {
    addMouse(40, "Mouse", 0x046d);
    addKeyboard(41, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
    new InputDeviceDetector().addListener("Obj");
    // Drains the two start-up messages, so that only later ones are checked.
    engineMessages();
    // A second mouse leaves the state true, and a changed keyboard leaves the count at 1, so
    // neither notice may send anything.
    addMouse(42, "Second Mouse", 0x046d);
    notifyDevice(MeltatiaExample.DEVICE_ADDED, 42);
    notifyDevice(MeltatiaExample.DEVICE_CHANGED, 41);
    assertEquals(Arrays.asList(), engineMessages());
  }
}
