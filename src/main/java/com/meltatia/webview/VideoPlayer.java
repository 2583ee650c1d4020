package com.meltatia.webview;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a URL into a SurfaceTexture. Reports duration, current time (every 250 ms), play state and
 * completion to listeners, tagged with videoId.
 */
public class VideoPlayer implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

  private float currentTime = 0f;
  private float duration = 0f;
  private boolean destroyed;
  private boolean frameAvailable;
  private final long updateIntervalMillis = 250;
  private ArrayList<VideoListener> listeners = new ArrayList<>();
  private MediaPlayer mediaPlayer;
  private boolean muted;
  private boolean looping;
  private String sourceUrl;
  private String stereoMode = "none";
  private Timer timer;
  private SurfaceTexture surfaceTexture;
  private Surface surface;
  private String videoId;
  private float volume = 1.0f;

  public VideoPlayer(SurfaceTexture surfaceTexture, String videoId) {
    this.surfaceTexture = surfaceTexture;
    // This callback only sets a flag. The texture itself is updated in render(), which must run on
    // the thread owning the texture's GL context.
    this.surfaceTexture.setOnFrameAvailableListener(this);
    this.surface = new Surface(surfaceTexture);
    this.videoId = videoId;
    mediaPlayer = new MediaPlayer();
    mediaPlayer.setSurface(surface);
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
  }

  private void startTimeUpdates() {
    timer = new Timer();
    // Timer ticks run on the timer's own thread, so onCurrentTimeChanged is called from there.
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        float currentTime;
        // The check and the read hold the lock that destroy holds, so the player can't be released
        // between them.
        synchronized (VideoPlayer.this) {
          if (destroyed) {
            return;
          }
          // Listeners are notified only when the position moved; 1500 ms becomes 1.5 s.
          currentTime = mediaPlayer.getCurrentPosition() / 1000f; // Convert from milliseconds to seconds.
        }
        if (VideoPlayer.this.currentTime == currentTime) {
          return;
        }
        VideoPlayer.this.currentTime = currentTime;
        for (VideoListener listener : listeners) {
          try {
            listener.onCurrentTimeChanged(videoId, VideoPlayer.this.currentTime);
          } catch (Exception e) {
            // Catch the error so it doesn't propagate and break other listeners.
            Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onCurrentTimeChanged handler", e);
          }
        }
      }
    }, 0, updateIntervalMillis);
  }

  private void stopTimeUpdates() {
    if (timer != null) {
      timer.cancel();
    }
    // Clearing the field lets startTimeUpdates create a fresh timer later. Cancelling is skipped
    // when none was started.
    timer = null;
  }

  public void addListener(VideoListener listener) {
    listeners.add(listener);
  }

  public synchronized void destroy() {
    // The flag is set under the timer tick's lock, so a tick either reads the player before it is
    // released or returns.
    destroyed = true;
    if (mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
    }
    stopTimeUpdates();
    mediaPlayer.reset();
    mediaPlayer.release();
  }

  public void forceDraw() {
    // Force the next frame to be rendered.
    frameAvailable = true;
    if (mediaPlayer.isPlaying()) {
      // While playing, new frames arrive on their own.
      return;
    }
    // Seek to the position that the video is already at so that the frame is redrawn.
    int duration = mediaPlayer.getDuration();
    int currentTime = mediaPlayer.getCurrentPosition();
    // At the end position, no seek is made.
    boolean isCompleted = duration == currentTime;
    if (!isCompleted) {
      mediaPlayer.seekTo(currentTime);
    }
  }

  public float getCurrentTime() {
    return currentTime;
  }

  public float getDuration() {
    return duration;
  }

  public String getStereoMode() {
    return stereoMode;
  }

  public String getVideoId() {
    return videoId;
  }

  public boolean isPlaying() {
    return mediaPlayer.isPlaying();
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    stopTimeUpdates();
    for (VideoListener listener : listeners) {
      try {
        listener.onVideoCompleted(videoId);
      } catch (Exception e) {
        // Catch the error so it doesn't propagate and break other listeners.
        Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onVideoCompleted handler", e);
      }
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    Log.e("VideoPlayer", String.format("A MediaPlayer error occurred: %d, %d", what, extra));
    return false;
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    frameAvailable = true;
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    if (stereoMode.equals("top-bottom")) {
      // Resize the texture to the video's dimensions for the top-bottom stereo mode.
      resize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
    }
    // Convert from milliseconds to seconds.
    duration = (float) mediaPlayer.getDuration() / 1000;
    for (VideoListener listener : listeners) {
      try {
        listener.onDurationChanged(videoId, duration);
      } catch (Exception e) {
        // Catch the error so it doesn't propagate and break other listeners.
        Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onDurationChanged handler", e);
      }
    }
    mediaPlayer.start();
    // Looping is applied at every start, since setLooping only stores the value.
    mediaPlayer.setLooping(looping);
    startTimeUpdates();
    for (VideoListener listener : listeners) {
      try {
        listener.onPlayStateChanged(videoId, true);
      } catch (Exception e) {
        // Catch the error so it doesn't propagate and break other listeners.
        Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onPlayStateChanged handler", e);
      }
    }
  }

  public void pause() {
    if (mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
      stopTimeUpdates();
    }
  }

  public void play(String sourceUrl) {
    try {
      // The first call or a new URL resets and prepares asynchronously, and playback begins in
      // onPrepared. The same URL resumes without preparing again.
      if (this.sourceUrl == null || !this.sourceUrl.equals(sourceUrl)) {
        this.sourceUrl = sourceUrl;
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        // The old video's timer stops with it; onPrepared starts a new one.
        stopTimeUpdates();
        // reset returns the player to the idle state, the only state where setDataSource is
        // allowed.
        mediaPlayer.reset();
        mediaPlayer.setDataSource(UnityPlayer.currentActivity.getApplicationContext(), Uri.parse(sourceUrl));
        mediaPlayer.prepareAsync();
      } else {
        if (!mediaPlayer.isPlaying()) {
          mediaPlayer.start();
          mediaPlayer.setLooping(looping);
          startTimeUpdates();
          for (VideoListener listener : listeners) {
            try {
              listener.onPlayStateChanged(videoId, true);
            } catch (Exception e) {
              // Catch the error so it doesn't propagate and break other listeners.
              Log.e("VideoPlayer", "An exception occurred while invoking a video listener's onPlayStateChanged handler", e);
            }
          }
        }
      }
    } catch (Exception e) {
      // Failures are only logged; listeners are not told.
      Log.e("VideoPlayer", "An exception occurred while triggering video playback", e);
    }
  }

  public void render() {
    if (frameAvailable) {
      // Update the texture while holding the SurfaceTexture's lock.
      synchronized (surfaceTexture) {
        // The flag is cleared before updateTexImage, so a frame arriving during the update sets it
        // again and is picked up next time.
        frameAvailable = false;
        surfaceTexture.updateTexImage();
      }
    }
  }

  public void resize(int width, int height) {
    surfaceTexture.setDefaultBufferSize(width, height);
  }

  public void setCurrentTime(float currentTime) {
    // Seconds become milliseconds, truncated: 2.9999 s seeks to 2999 ms.
    mediaPlayer.seekTo((int) (currentTime * 1000));
  }

  public void setLooping(boolean looping) {
    this.looping = looping;
  }

  public void setMuted(boolean muted) {
    this.muted = muted;
    // The unmuted volume is kept separately, so unmuting restores it. setVolume while muted only
    // stores the value.
    float volume = muted ? 0f : this.volume;
    mediaPlayer.setVolume(volume, volume);
  }

  public void setStereoMode(String stereoMode) {
    // Any value except "top-bottom" is stored as "none"; null throws.
    this.stereoMode = stereoMode.equals("top-bottom") ? "top-bottom" : "none";
  }

  public void setVolume(float volume) {
    this.volume = volume;
    if (!muted) {
      mediaPlayer.setVolume(volume, volume);
    }
  }

  public interface VideoListener {
    void onCurrentTimeChanged(String videoId, float currentTime);
    void onDurationChanged(String videoId, float duration);
    void onPlayStateChanged(String videoId, boolean isPlaying);
    void onVideoCompleted(String videoId);
  }
}
