/*
 * Robolectric tests of VideoPlayer on the shadow media player. setUp registers two media of 2 s
 * and 3 s, keeps the MediaPlayer the player creates, and hands it a texture that records size and
 * update calls. Tests move the player's clock by idling the main looper and wait in real time for
 * events that the timer thread reports. They cover playback events, pause and resume, switching
 * URLs, stereo and texture output, and volume with mute.
 */
package com.meltatia.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
  private static final String FIRST = "https://example.com/first.mp4";
  private static final String SECOND = "https://example.com/second.mp4";

  // Events come from the main thread and from the timer's thread.
  private final List<String> events = Collections.synchronizedList(new ArrayList<>());
  /**
   * Size and update calls received by the texture, in order.
   */
  private final List<String> texture = new ArrayList<>();
  private MediaPlayer mediaPlayer;
  private ShadowMediaPlayer shadow;
  private VideoPlayer player;

  @Before
  public void setUp() throws Exception {
    Activity activity = MeltatiaExample.launch();
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(FIRST)), new ShadowMediaPlayer.MediaInfo(2000, 0));
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(SECOND)), new ShadowMediaPlayer.MediaInfo(3000, 0));
    // The create listener is static, so these fields always hold the most recently created player
    // and its shadow.
    ShadowMediaPlayer.setCreateListener((created, shadowMediaPlayer) -> {
      mediaPlayer = created;
      shadow = shadowMediaPlayer;
    });
    // The overrides record calls instead of touching a real GL texture.
    player = new VideoPlayer(new SurfaceTexture(0) {
      @Override
      public void setDefaultBufferSize(int width, int height) {
        texture.add("size " + width + "x" + height);
      }

      @Override
      public void updateTexImage() {
        texture.add("update");
      }
    }, "v");
    player.addListener(MeltatiaExample.recorder(events));
  }

  @After
  public void tearDown() {
    // Releases the player after every test.
    player.destroy();
  }

  private static void advance(long millis) {
    // Advances the shadow clock and runs main-looper tasks that fall due; 0 runs only those
    // already due, such as finished preparation.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Waits, at most five seconds, for the timer's thread to report the event. */
  private void awaitEvent(String event) throws InterruptedException {
    // 250 tries with 20 ms sleeps make up the five-second cap, after which the assertion names the
    // missing event.
    for (int i = 0; i < 250 && !events.contains(event); i++) {
      Thread.sleep(20);
    }
    assertTrue(events + " lacks " + event, events.contains(event));
  }

  @Test
  public void playbackReportsDurationTimeStateAndCompletion() throws Exception {
    player.play(FIRST);
    // Preparation finishes at once, and the events show duration 2.0, which is 2000 ms in seconds,
    // before playing true.
    advance(0);
    assertEquals(List.of("v duration 2.0", "v playing true"), events);
    advance(500);
    // 500 ms of clock gives time 0.5, read on the timer's own thread, hence the wait.
    awaitEvent("v time 0.5");
    advance(1500);
    // Advancing to 2000 ms reaches the end of the 2 s video.
    assertTrue(events.contains("v completed"));
  }

  @Test
  public void pauseStopsTimeUpdatesAndTheSameUrlResumesWithoutPreparing() throws Exception {
    player.play(FIRST);
    advance(0);
    player.pause();
    assertEquals(ShadowMediaPlayer.State.PAUSED, shadow.getState());
    events.clear();
    // Seconds become milliseconds, truncated.
    player.setCurrentTime(1.2999f);
    advance(0);
    // 1.2999 s times 1000 is 1299.9, which truncates to 1299.
    assertEquals(1299, mediaPlayer.getCurrentPosition());
    // 400 ms of real time with no time event shows that a paused player reports nothing.
    Thread.sleep(400);
    assertEquals(List.of(), events);
    player.setLooping(true);
    // Playing the same URL resumes without a new prepare, so no duration event follows and play
    // goes on from 1.299 s.
    player.play(FIRST);
    assertTrue(mediaPlayer.isLooping());
    awaitEvent("v time 1.299");
    assertTrue(events.contains("v playing true"));
    assertFalse(events.toString().contains("duration"));
  }

  @Test
  public void aNewUrlResetsAndPrepares() throws Exception {
    player.play(FIRST);
    advance(500);
    awaitEvent("v time 0.5");
    player.play(SECOND);
    assertEquals(ShadowMediaPlayer.State.PREPARING, shadow.getState());
    // The first video's timer stops with it, so the reset player's position is not reported.
    Thread.sleep(400);
    assertFalse(events.contains("v time 0.0"));
    // Preparing the second video finishes here: its position starts at 0 and the duration 3.0 is
    // reported.
    advance(0);
    assertEquals(Uri.parse(SECOND), shadow.getSourceUri());
    assertEquals(0, mediaPlayer.getCurrentPosition());
    assertTrue(events.contains("v duration 3.0"));
  }

  @Test
  public void outputControlReachesThePlayerAndTheTexture() {
    player.setStereoMode("side-by-side");
    // An unrecognised mode leaves "none", so only accepted names are stored.
    assertEquals("none", player.getStereoMode());
    player.setStereoMode("top-bottom");
    // shadow is already set before any play, so the player made its MediaPlayer when it was
    // constructed; reflection gives that MediaPlayer a video size.
    ReflectionHelpers.setField(shadow, "videoWidth", 640);
    ReflectionHelpers.setField(shadow, "videoHeight", 720);
    player.play(FIRST);
    advance(0);
    // Once the video is prepared, the texture's buffer takes the video's 640x720.
    assertEquals(List.of("size 640x720"), texture);
    player.pause();
    texture.clear();
    player.forceDraw();
    // forceDraw followed by two renders gives a single update: while paused, only the forced frame
    // is drawn.
    player.render();
    player.render();
    assertEquals(List.of("update"), texture);
    player.destroy();
    assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
  }

  @Test
  public void unmutingRestoresTheLastVolume() {
    player.setVolume(0.5f);
    assertEquals(0.5f, shadow.getLeftVolume(), 0f);
    // While muted, the new 0.3 is kept but both channels stay at 0.
    player.setMuted(true);
    player.setVolume(0.3f);
    assertEquals(0f, shadow.getLeftVolume(), 0f);
    assertEquals(0f, shadow.getRightVolume(), 0f);
    // Unmuting applies the last volume set, 0.3, not the 0.5 from before muting.
    player.setMuted(false);
    assertEquals(0.3f, shadow.getLeftVolume(), 0f);
    assertEquals(0.3f, shadow.getRightVolume(), 0f);
  }
}
