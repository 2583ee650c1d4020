/*
 * Runs a walk-through and holds helpers that other tests share. The helpers launch the launcher
 * activity, build input devices, fire the system's input device notices through
 * InputManagerGlobal, collect what was logged under the engine's tag, and record video events. The
 * run test uses them in turn. It parses a header, launches the activity and shows its focused
 * content, then delivers a permission result to two listeners. It then reports input devices
 * before and after a mouse is plugged and a keyboard removed, and plays a video until it completes
 * or the step limit is reached.
 */
package com.meltatia.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.input.InputManager;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.View;
import android.view.ViewGroup;

import com.meltatia.http.buffer.CharArrayBuffer;
import com.meltatia.http.header.ParsedHeader;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: does the part of the Android system and of Unity's scripts for each job and prints
 * what comes back. Run it with `mvn -q test -Dtest=MeltatiaExample`; -Dheader, -Dvideo.url and
 * -Dvideo.ms give other input.
 */
@RunWith(RobolectricTestRunner.class)
public class MeltatiaExample {
  // The "what" codes of the system's notices to input device listeners.
  static final int DEVICE_ADDED = 1;
  static final int DEVICE_REMOVED = 2;
  static final int DEVICE_CHANGED = 3;

  /** Launches the package's launcher activity, as Android does when the app starts. */
  static Activity launch() throws ClassNotFoundException {
    // Robolectric's application, whose package manager resolves the launcher activity from the
    // manifest.
    Context context = RuntimeEnvironment.getApplication();
    Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The class comes from the resolved intent, so the launched type follows the manifest;
    // asSubclass throws ClassCastException if that class is no Activity.
    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    // setup drives create, start, post-create, resume and visible, so onCreate has run and the
    // content view is attached when this returns.
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  /** A USB input device; a negative id makes it virtual. */
  static InputDevice device(int id, String name, int vendorId, int sources, int keyboardType) {
    // Every device gets the full key character map; only id, name, vendor id, sources and keyboard
    // type vary between devices.
    return new InputDevice.Builder().setId(id).setName(name).setVendorId(vendorId).setSources(sources)
        .setKeyboardType(keyboardType).setKeyCharacterMap(KeyCharacterMap.load(KeyCharacterMap.FULL)).build();
  }

  /** Tells the registered listeners of a plugged, removed or changed device, as the system does. */
  static void notifyDevice(int what, int deviceId) {
    // Reflection reaches the private method the system itself uses to hand a notice to every
    // registered input device listener.
    ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "sendMessageToInputDeviceListenersLocked",
        ClassParameter.from(int.class, what), ClassParameter.from(int.class, deviceId));
    // Runs what the notice queued on the main looper, so listeners have reacted before this
    // returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The messages that the engine got since the last call. */
  static List<String> engineMessages() {
    List<String> messages = new ArrayList<>();
    // UnitySendMessage logs each message under this tag, so the log holds what the engine would
    // have received.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
      messages.add(item.msg);
    }
    // Clears the whole log, not just this tag, so the next call returns only newer messages.
    ShadowLog.clear();
    return messages;
  }

  /** A listener that prints each event and adds it to events. */
  static VideoPlayer.VideoListener recorder(List<String> events) {
    // Each callback builds "id event value", e.g. "video1 time 0.5", the exact strings that tests
    // compare against.
    return new VideoPlayer.VideoListener() {
      private void record(String event) {
        System.out.println("  " + event);
        events.add(event);
      }

      @Override
      public void onCurrentTimeChanged(String videoId, float currentTime) {
        record(videoId + " time " + currentTime);
      }

      @Override
      public void onDurationChanged(String videoId, float duration) {
        record(videoId + " duration " + duration);
      }

      @Override
      public void onPlayStateChanged(String videoId, boolean isPlaying) {
        record(videoId + " playing " + isPlaying);
      }

      @Override
      public void onVideoCompleted(String videoId) {
        record(videoId + " completed");
      }
    };
  }

  @Test
  public void run() throws Exception {
    // Used when no -Dheader is given.
    String line = System.getProperty("header", "Host: example.com:80");
    CharArrayBuffer buffer = new CharArrayBuffer(line.length());
    buffer.append(line);
    // Throws ProtocolException for a line with no colon or a blank name, which ends the run.
    ParsedHeader header = new ParsedHeader(buffer);
    System.out.println("Header: name=" + header.getName() + " value=" + header.getValue());

    MeltatiaUnityActivity activity = (MeltatiaUnityActivity) launch();
    // The content frame's first child is the view that the activity set as its content.
    View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    System.out.println("Launched " + activity.getClass().getSimpleName() + ": content "
        + content.getClass().getSimpleName() + " has the focus: " + content.isFocused()
        + ", currentActivity is it: " + (UnityPlayer.currentActivity == activity));

    // Two listeners that print their names show one result reaching both, in the order they were
    // added.
    for (String name : new String[] {"camera script", "microphone script"}) {
      activity.addPermissionResultListener(name, (requestCode, permissions, grantResults) ->
          System.out.println("  " + name + " got request " + requestCode + " " + Arrays.toString(permissions)
              + " " + Arrays.toString(grantResults)));
    }
    System.out.println("Permission result:");
    // Request code 7 with a granted camera permission is passed to the activity the way the system
    // would pass it.
    activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"},
        new int[] {PackageManager.PERMISSION_GRANTED});

    InputManager inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
    shadowOf(inputManager).addInputDevice(device(11, "USB Keyboard", 0x046d, InputDevice.SOURCE_KEYBOARD,
        InputDevice.KEYBOARD_TYPE_ALPHABETIC));
    shadowOf(inputManager).addInputDevice(device(12, "Daydream Controller", 0x18d1, InputDevice.SOURCE_MOUSE,
        InputDevice.KEYBOARD_TYPE_NONE));
    // Drops start-up logs, so that the detector's first messages are the first ones read back.
    ShadowLog.clear();
    System.out.println("Input devices: a keyboard and a Daydream controller");
    // Registering sends the current mouse state and keyboard count at once.
    new InputDeviceDetector().addListener("InputObject");
    System.out.println("  engine got " + engineMessages());
    System.out.println("A USB mouse is plugged:");
    shadowOf(inputManager).addInputDevice(device(13, "USB Mouse", 0x046d, InputDevice.SOURCE_MOUSE,
        InputDevice.KEYBOARD_TYPE_NONE));
    // The added notice is sent by hand after the device is in the shadow manager, as the system
    // would send it after a plug.
    notifyDevice(DEVICE_ADDED, 13);
    System.out.println("  engine got " + engineMessages());
    System.out.println("The keyboard is removed:");
    // The keyboard leaves the manager before the notice, so the detector finds it gone when it
    // reacts.
    shadowOf(inputManager).removeInputDevice(11);
    notifyDevice(DEVICE_REMOVED, 11);
    System.out.println("  engine got " + engineMessages());

    String url = System.getProperty("video.url", "https://example.com/video.mp4");
    // Integer.getInteger falls back to 1000 when video.ms is unset or not a number.
    int lengthMs = Integer.getInteger("video.ms", 1000);
    // Registers the URL's media with the shadow player, with its length in ms and no preparation
    // delay, so preparing needs no network.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
        new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
    // Texture name 0 backs the output; "video1" is the id that every event carries.
    VideoPlayer player = new VideoPlayer(new SurfaceTexture(0), "video1");
    // Synchronized, since events arrive from both the main thread and the player's timer thread.
    List<String> events = Collections.synchronizedList(new ArrayList<>());
    player.addListener(recorder(events));
    System.out.println("Video " + url + " (" + lengthMs + " ms):");
    player.play(url);
    // The player's clock moves only when the main looper does; the timer reads it in real time.
    for (int step = 0; !events.contains("video1 completed") && step * 250 <= lengthMs + 500; step++) {
      // With the default 1000 ms, step * 250 <= 1500 allows steps 0 to 6, at most seven 250 ms
      // advances, 1750 ms in all.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
      // Sleeping a little longer than each step gives the timer thread time to read the advanced
      // clock.
      Thread.sleep(300);
    }
    // Destroy releases the media player; VideoPlayerTest expects it then to be in the END state.
    player.destroy();
  }
}
