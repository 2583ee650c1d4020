/*
 * Robolectric tests of the launched activity: it must show a single focused UnityView as its
 * content and become the engine's current activity. It must also pass every permission result to
 * each registered listener in order, logging a listener that throws and moving on to the next one.
 */
package com.meltatia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeltatiaUnityActivityTest {

  @Test
  public void launchShowsAFocusedUnityView() throws Exception {
    MeltatiaUnityActivity activity = (MeltatiaUnityActivity) MeltatiaExample.launch();
    ViewGroup content = activity.findViewById(android.R.id.content);
    View view = content.getChildAt(0);
    // Exactly one child, so the Unity view is the whole content rather than sitting beside another
    // view.
    assertEquals(1, content.getChildCount());
    assertTrue(view instanceof UnityView);
    assertTrue(view.isFocused());
    // UnityPlayer's constructor stores an Activity context as currentActivity, so this holds when
    // the view was built with the launched activity.
    assertSame(activity, UnityPlayer.currentActivity);
  }

  @Test
  public void everyResultReachesEachListenerInOrder() throws Exception {
    MeltatiaUnityActivity activity = (MeltatiaUnityActivity) MeltatiaExample.launch();
    List<String> got = new ArrayList<>();
    for (String name : new String[] {"first", "second"}) {
      activity.addPermissionResultListener(name, (requestCode, permissions, grantResults) ->
          got.add(name + " " + requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults)));
    }
    // Two results, each visiting both listeners, give first 3, second 3, first 4, second 4: result
    // order outside, listener order inside.
    activity.onRequestPermissionsResult(3, new String[] {"a"}, new int[] {0});
    activity.onRequestPermissionsResult(4, new String[] {"b", "c"}, new int[] {-1, 0});
    assertEquals(Arrays.asList("first 3 [a] [0]", "second 3 [a] [0]", "first 4 [b, c] [-1, 0]",
        "second 4 [b, c] [-1, 0]"), got);
  }

  @Test
  public void aThrowingListenerIsLoggedAndTheNextStillGetsTheResult() throws Exception {
    MeltatiaUnityActivity activity = (MeltatiaUnityActivity) MeltatiaExample.launch();
    List<Integer> got = new ArrayList<>();
    activity.addPermissionResultListener("broken script", (requestCode, permissions, grantResults) -> {
      throw new IllegalStateException("broken");
    });
    // Added after the throwing listener, so it gets the result only if the dispatcher catches the
    // exception and keeps going.
    activity.addPermissionResultListener("working script", (requestCode, permissions, grantResults) -> got.add(requestCode));
    activity.onRequestPermissionsResult(5, new String[] {"a"}, new int[] {0});
    assertEquals(Arrays.asList(5), got);
    // The exception is logged under the dispatcher's tag together with the description given at
    // registration.
    assertTrue(ShadowLog.getLogsForTag("PermissionDispatcher").get(0).msg.contains("broken script"));
  }
}
