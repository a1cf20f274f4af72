/*
 * Lets a web page drive a media player whose picture is drawn on a SurfaceView behind an
 * ExWebView, through string-keyed get and set calls. get answers queries with strings, and set
 * dispatches commands, mostly by posting work to the UI thread through runOnUiThread. Rectangles
 * from the page are multiplied by mWebViewScale before they reach the player and divided by it
 * when read back. Player callbacks arrive through OnEventListener and are forwarded to a
 * JavaScript function the page registers with "event". play(String) chooses a direct or proxied
 * URL, and _play releases the current player and builds a fresh one for each new URL.
 */
package com.alsalio.plugin.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.alsalio.plugin.AbstractManager;
import com.alsalio.plugin.Constants;
import com.alsalio.plugin.ExWebView;
import com.alsalio.plugin.MainActivity;
import com.alsalio.plugin.ProxyService;
import com.alsalio.plugin.api.player.AbstractPlayer;
import com.alsalio.plugin.api.player.OnEventListener;
import com.alsalio.plugin.uri.URI;
import com.alsalio.plugin.utils.Preference;
import com.alsalio.plugin.utils.Utils;

import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Holds one current AbstractPlayer at a time; every path that replaces it goes through _play on
 * the UI thread.
 */
public class PlayerManager extends AbstractManager implements OnEventListener {

  public static final String METHOD_READY = "ready";
  public static final String METHOD_PLAY = "play";
  public static final String METHOD_PAUSE = "pause";
  public static final String METHOD_STOP = "stop";
  public static final String METHOD_SIZE = "size";
  public static final String METHOD_POSITION = "position";
  public static final String METHOD_FULLSCREEN = "fullscreen";
  public static final String METHOD_PLAYING = "playing";
  public static final String METHOD_CURRENT_POSITION = "currentPosition";
  public static final String METHOD_DURATION = "duration";
  public static final String METHOD_DECODERS = "decoders";
  public static final String METHOD_VIDEO = "video";
  public static final String METHOD_EVENT = "event";
  public static final String METHOD_ORIENTATION = "orientation";
  public static final String METHOD_ASPECT = "aspect";
  public static final String METHOD_ASPECT_LIST = "aspectList";
  public static final String METHOD_PLAY_EXTERNAL = "playExternal";
  public static final String METHOD_VOLUME = "volume";
  public static final String METHOD_VOLUME_UP = "volumeUp";
  public static final String METHOD_VOLUME_DOWN = "volumeDown";
  public static final String METHOD_MUTE = "mute";

  public static final String NAME = "player";
  private final MainActivity mActivity;
  private final ExWebView mWebView;
  private final SurfaceView mSurfaceView;
  /**
   * has() checks names against this array, so a new METHOD_ constant needs to be added here as
   * well, or has() reports false for it.
   */
  public static final String[] METHODS = {
    METHOD_PLAY, METHOD_PAUSE, METHOD_STOP, METHOD_SIZE, METHOD_POSITION, METHOD_FULLSCREEN, METHOD_PLAYING,
    METHOD_CURRENT_POSITION, METHOD_DURATION, METHOD_DECODERS, METHOD_VIDEO, METHOD_EVENT, METHOD_ORIENTATION,
    METHOD_READY, METHOD_ASPECT, METHOD_ASPECT_LIST, METHOD_PLAY_EXTERNAL, METHOD_VOLUME, METHOD_VOLUME_UP, METHOD_VOLUME_DOWN,
    METHOD_MUTE
  };
  /**
   * Set by onFullScreen and cleared by setSize, so a page-supplied rectangle always ends
   * fullscreen as far as get("fullscreen") is concerned.
   */
  private boolean mFullscreen = false;
  private AbstractPlayer mPlayer = null;
  /**
   * URL most recently handed to the player; resume() replays it, and onFinished clears it.
   */
  private String mCurrentPlayUrl = null;
  private String mOpenUrl = null;
  private String mJSPlayerEventFunction = null;
  /**
   * Last rectangle set by the page, given to each new player in _play; onFullScreen(true) nulls
   * it. It is the same object that setSize's UI runnable scales, so once that runs it holds pixel
   * values.
   */
  private AbstractPlayer.Position mPosition = null;
  /**
   * Factor from page coordinates to view pixels; the default 1 passes values through unchanged.
   */
  private float mWebViewScale = 1;

  public PlayerManager(MainActivity activity, ExWebView wv, SurfaceView sv) {
    mActivity = activity;
    mWebView = wv;
    mSurfaceView = sv;

    // The first player gets the preferred decoder and no position, and reports its events back to
    // this manager.
    mPlayer = AbstractPlayer.init(activity, Preference.getDecoder(), sv, this, null);
  }

  /**
   * Converts the player's pixel rectangle back to page units: with a scale of 2, a width of 1280
   * is returned as 640. Returns "" when there is no player.
   */
  private String getSize() {
    if (mPlayer == null)
      return "";
      
    final AbstractPlayer.Position p = Utils.fromJSON(mPlayer.getPositionJSON(), AbstractPlayer.Position.class);
    p.left   /= mWebViewScale;
    p.top    /= mWebViewScale;
    p.width  /= mWebViewScale;
    p.height /= mWebViewScale;
    return Utils.toJSON(p);
  }

  private void playExternal(final String url) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          intent.setDataAndType(Uri.parse(url), "video/*");
          mActivity.startActivity(intent);
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void ready() {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mActivity.ready();
      }
    });
  }

  /**
   * The aspect value is passed to the player unchanged; its meaning is defined by AbstractPlayer
   * and listed by get("aspectList").
   */
  private void setAspect(final int aspect) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mPlayer.setAspect(aspect);
      }
    });
  }

  private void setOrientation(final String value) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mActivity.setOrientation(value);
      }
    });
  }

  /**
   * Parses on the caller's thread but scales on the UI thread. For example, with scale 1.5 a left
   * of 100 and a width of 640 become 150 and 960 before setPosition.
   */
  private void setSize(final String value) {
    final AbstractPlayer.Position p = Utils.fromJSON(value, AbstractPlayer.Position.class);
    mPosition = p;
    mFullscreen = false;

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        p.width  *= mWebViewScale;
        p.height *= mWebViewScale;
        p.left   *= mWebViewScale;
        p.top    *= mWebViewScale;

        if (mPlayer != null) {
          mPlayer.setPosition(p);
        }
      }
    });
  }

  /**
   * Runs on the UI thread and releases the old player before init receives it along with the saved
   * position. When force_sw is true and the preferred decoder is "hardware", "software" is used;
   * otherwise the preference is used unchanged.
   */
  public void _play(final String url, final boolean force_sw) {
    Log.d(NAME, "_play " + url);
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // The web view must be transparent for the video surface behind it to show.
        if (!mWebView.isTransparent()) {
          mWebView.enableTransparent(true);
        }
        mCurrentPlayUrl = url;

        if (mPlayer != null) {
          mPlayer.release();
        }
        mPlayer = AbstractPlayer.init(mActivity, (force_sw && Preference.getDecoder().equals("hardware")) ? "software" : Preference.getDecoder(), mPlayer, mSurfaceView, PlayerManager.this, mPosition);
        mPlayer.play(mCurrentPlayUrl);
      }
    });
  }

  /**
   * Moves the music stream one step up or down. No FLAG_SHOW_UI is passed, so the system volume
   * panel is not requested.
   */
  public void adjustVolume(final boolean up) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, up ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
      }
    });
  }

  /**
   * Booleans come back as "1" or "0", and unknown or null methods give "". "video" returns the raw
   * pixel JSON, while "size" returns it converted to page units.
   */
  @Override
  public String get(String method, String value) {
    if (method == null)
      return "";

    if (method.equals(PlayerManager.METHOD_FULLSCREEN)) {
      return isFullscreen() ? "1":"0";
    }
    else if (method.equals(PlayerManager.METHOD_SIZE)) {
      return getSize();
    }
    else if (method.equals(PlayerManager.METHOD_VIDEO)) {
      return mPlayer != null ? mPlayer.getPositionJSON() : "";
    }
    else if (method.equals(PlayerManager.METHOD_PLAYING)) {
      return (mPlayer != null && mPlayer.isPlaying()) ? "1" : "0";
    }
    else if (method.equals(PlayerManager.METHOD_CURRENT_POSITION)) {
      return mPlayer == null ? "0" : String.valueOf(mPlayer.getCurrentPosition());
    }
    else if (method.equals(PlayerManager.METHOD_DURATION)) {
      return mPlayer == null ? "0" : String.valueOf(mPlayer.getDuration());
    }
    else if (method.equals(PlayerManager.METHOD_DECODERS)) {
      return AbstractPlayer.getDecodersJSON();
    }
    else if (method.equals(PlayerManager.METHOD_ASPECT)) {
      return String.valueOf(mPlayer.getAspect());
    }
    else if (method.equals(PlayerManager.METHOD_ASPECT_LIST)) {
      return AbstractPlayer.getAspectList();
    }
    else if (method.equals(PlayerManager.METHOD_VOLUME)) {
      return String.valueOf(getVolume());
    }
    else if (method.equals(PlayerManager.METHOD_MUTE)) {
      return getVolume() == 0 ? "1":"0";
    }

    return "";
  }

  public float getScale() {
    return mWebViewScale;
  }

  /**
   * Returns the music stream volume as a percentage; the cast happens before the division, so 7 of
   * 15 gives about 46.67 rather than 0.
   */
  public float getVolume() {
    AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
    int cur_volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    return (float)cur_volume  * 100 / max_volume;
  }

  @Override
  public boolean has(String method, String value) {
    // A null method asks only whether this manager exists, so it answers true.
    return method == null ? true : Arrays.asList(METHODS).contains(method);
  }

  public boolean isFullscreen() {
    return mFullscreen;
  }

  @Override
  public String[] methods() {
    return METHODS;
  }

  @Override
  public String name() {
    return NAME;
  }

  @Override
  public void onEvent(AbstractPlayer player, String event, Object... values) {
    if (mJSPlayerEventFunction == null || mJSPlayerEventFunction.isEmpty()) {
      Log.e(NAME, "Player event function is not set!");
      return;
    }
    mWebView.jsFunction(mJSPlayerEventFunction, Utils.prepend(values, player.getPlayerName(), event));
  }

  @Override
  public void onFinished() {
    // Clearing the URL turns a later resume() into a no-op.
    mCurrentPlayUrl = null;
  }

  /**
   * Dropping the saved position on entry keeps the next _play from restoring the windowed
   * rectangle.
   */
  @SuppressLint("NewApi")
  public void onFullScreen(boolean value) {
    Log.d(NAME, "onFullScreen = " + value);
    mFullscreen = value;
    if (value) {
      mPosition = null;
    }

    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        WindowManager.LayoutParams attrs = mActivity.getWindow().getAttributes();
        if (isFullscreen())
          attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        else
          attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mActivity.getWindow().setAttributes(attrs);

        Display d = mActivity.getWindowManager().getDefaultDisplay();
        Point pt = new Point();
        // getRealSize includes the system bar areas, so on KitKat and later the player covers the
        // whole physical screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
          d.getRealSize(pt);
        else
          d.getSize(pt);

        // Only entering fullscreen resizes here; leaving it relies on the page sending a new size.
        if (isFullscreen()) {
          mPlayer.resize(0, 0, pt.x, pt.y);
        }

        // Hide the system bars in fullscreen mode, restore them otherwise
        View decor = mActivity.getWindow().getDecorView().findViewById(android.R.id.content);
        if (isFullscreen()) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            decor.setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LOW_PROFILE |
              View.SYSTEM_UI_FLAG_FULLSCREEN |
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
              View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
              View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          else
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
        else
          decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
      }
    });
  }

  /**
   * Prepare and start callbacks need no action from this manager.
   */
  @Override
  public void onPrepare() {
  }

  @Override
  public void onStart() {
  }

  /**
   * Calls the player directly when already on the main looper, and posts otherwise, so a UI-thread
   * caller sees the pause take effect before returning.
   */
  public void pause() {
    Log.d(NAME, "pause");
    if (Looper.myLooper() == Looper.getMainLooper())
      mPlayer.pause();
    else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mPlayer.pause();
        }
      });
    }
  }

  /**
   * Resumes the current media on the same thread rule as pause().
   */
  public void play() {
    Log.d(NAME, "play");
    if (Looper.myLooper() == Looper.getMainLooper())
      mPlayer.play();
    else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mPlayer.play();
        }
      });
    }
  }

  /**
   * Chooses the URL to play. A file: URL is played as given, with software decoding forced when
   * the preference is "hardware". A type=audio query also forces software decoding. With
   * ProxyService loaded, a path containing ".torrent" is routed through the torrent proxy, proxy=1
   * or no proxy query goes through the m3u8 or ts proxy, and proxy=2 moves the original location
   * into a tbproxy parameter on PROXY_LOCATION. Every other case plays uri.toString() directly.
   */
  public void play(String value) {
    Log.d(NAME, "play = " + value);
    mOpenUrl = value;
    try {
      final boolean torrent = ProxyService.isLoaded;
      final URI uri = URI.parse(value);
      String proxyMode = uri.popQuery("proxy", "1");
      if (uri.scheme().equals("file")) {
        _play(value, true);
        return;
      }
      final boolean force_sw = uri.getQuery("type", "none").equals("audio");
      if (torrent) {
        if (uri.path() != null && uri.path().indexOf(".torrent") > 0) {
          _play(String.format(Constants.PROXY_URL_TORRENT, URLEncoder.encode(uri.toString(), "UTF-8")), true);
          return;
        }
        else if (proxyMode == null || proxyMode.equals("1")) {
          String url = uri.toString();
          String proxyUrl = String.format(
            Utils.isJellyBeanOrLater() ?
              Constants.PROXY_URL_M3U8 :
              Constants.PROXY_URL_TS, URLEncoder.encode(url.replace(".m3u8", ""), "UTF-8"));
          _play(proxyUrl, force_sw);
          return;
        }
        else if (proxyMode.equals("2")) {
          uri.addParam("tbproxy", uri.location());
          uri.setLocation(Constants.PROXY_LOCATION);
          _play(uri.toString(), force_sw);
          return;
        }
        // other proxy modes, without proxy
      }
      _play(uri.toString(), force_sw);
    } catch(final Exception e) {
        e.printStackTrace();
        mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onEvent(mPlayer, "error", e.toString());
          }
        });
    }
  }

  /**
   * Restarts the last URL on the current player, on the caller's thread, and does nothing if
   * nothing is loaded.
   */
  public void resume() {
    if(!(TextUtils.isEmpty(mCurrentPlayUrl))) {
      mPlayer.play(mCurrentPlayUrl);
    }
  }

  /**
   * Commands that need no value are handled first; the rest are ignored when value is null. A
   * "play" with an empty value resumes the current media, and any other value opens a new URL.
   * Non-numeric aspect, position or volume values throw NumberFormatException to the caller.
   */
  @Override
  public void set(String method, String value) {
    if (method == null)
      return;

    if (method.equals(PlayerManager.METHOD_READY)) {
      ready();
    }
    else if (method.equals(METHOD_PAUSE)) {
      pause();
    }
    else if (method.equals(METHOD_STOP)) {
      stop();
    }
    else if (method.equals(METHOD_VOLUME_UP)) {
      adjustVolume(true);
    }
    else if (method.equals(METHOD_VOLUME_DOWN)) {
      adjustVolume(false);
    }
    else if (method.equals(METHOD_PLAY)) {
      if (TextUtils.isEmpty(value)) {
        play();
      }
      else {
        play(value);
      }
    }
    else if (value != null) {
      if (method.equals(METHOD_SIZE)) {
        setSize(value);
      }
      else if (method.equals(METHOD_EVENT)) {
        mJSPlayerEventFunction = value;
      }
      else if (method.equals(METHOD_ORIENTATION)) {
        setOrientation(value);
      }
      else if (method.equals(METHOD_ASPECT)) {
        setAspect(Integer.parseInt(value));
      }
      else if (method.equals(METHOD_FULLSCREEN)) {
        onFullScreen(value.equals("1"));
      }
      else if (method.equals(METHOD_POSITION)) {
        setPosition(Long.valueOf(value));
      }
      else if (method.equals(METHOD_VIDEO)) {
        if (mPlayer != null) {
          mPlayer.setPositionJson(value);
        }
      }
      else if (method.equals(METHOD_PLAY_EXTERNAL)) {
        playExternal(value);
      }
      else if (method.equals(METHOD_VOLUME)) {
        setVolume(Float.valueOf(value));
      }
      else if (method.equals(METHOD_MUTE)) {
        setMute(value.equals("1"));
      }
    }
  }

  /**
   * Uses ADJUST_MUTE or ADJUST_UNMUTE on API 23 and later, and setStreamMute before that.
   */
  public void setMute(final boolean value) {
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          am.adjustStreamVolume(AudioManager.STREAM_MUSIC, value ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        }
        else {
          am.setStreamMute(AudioManager.STREAM_MUSIC, value);
        }
      }
    });
  }

  /**
   * Seeks to the given offset in milliseconds; does nothing without a player.
   */
  public void setPosition(long millis) {
    if (mPlayer != null) {
      mPlayer.setPosition(millis);
    }
  }

  public void setScale(float s) {
    mWebViewScale = s; 
  }

  /**
   * Maps a percentage onto the stream's index range and truncates: 50% of a maximum of 15 gives
   * 7.5, which becomes 7.
   */
  public void setVolume(float v) {
    AudioManager am = (AudioManager)mActivity.getSystemService(Context.AUDIO_SERVICE);
    int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    am.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((v * max_volume) / 100), 0);
  }

  /**
   * Releases the player on the UI thread and clears mOpenUrl, but keeps the reference, which the
   * next _play passes to init.
   */
  public void stop() {
    Log.d(NAME, "stop");
    if (Looper.myLooper() == Looper.getMainLooper()) {
      if (mPlayer != null) {
        mPlayer.release();
        mOpenUrl = "";
      }
    }
    else {
      mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (mPlayer != null) {
            mPlayer.release();
            mOpenUrl = "";
          }
        }
      });
    }
  }

  /**
   * Asks for fullscreen sizing only when value is true and fullscreen is active; otherwise it
   * passes false.
   */
  public void updateSize(boolean value) {
    mPlayer.updateVideoSize(value ? isFullscreen() : false);
  }
}
