/*
 * Plays a stream with MediaPlayer and reports each step to the OnEventListener. play(location)
 * creates the player once and resets it on later calls, then prepares asynchronously, and
 * onPrepared starts playback. The other MediaPlayer callbacks become events such as "buffering",
 * "end", "error" and "video_size". The SurfaceHolder callbacks keep mHolder in step with the
 * surface, and the display is attached as soon as both a player and a surface exist, whichever
 * comes first. After release, the next play builds a new player.
 */
package com.alsalio.plugin.api.player;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The "hardware" decoder: android.media.MediaPlayer drawing on the SurfaceView's holder.
 */
public class HWPlayer extends AbstractPlayer implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Created on the first play(location) and null again after release; every method checks it, so
     * calls before play do nothing.
     */
    private MediaPlayer mMediaPlayer = null;
    // Holder of the surface while it exists, else null.
    private SurfaceHolder mHolder = null;

    public HWPlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener, Position position) {
        super(activity, "hardware", surfaceView, listener, position);
        SurfaceHolder holder = surfaceView.getHolder();
        // The callback keeps mHolder current when the surface is created or destroyed later.
        holder.addCallback(this);
        // The surface may exist already (an earlier player drew on it); Robolectric's holder has none.
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid())
            mHolder = holder;
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public String getDecoder() {
        return "hardware";
    }

    @Override
    public long getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            mOnEventListener.onEvent(this, "paused");
        }
    }

    @Override
    public void play() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
            mOnEventListener.onEvent(this, "playing");
        }
    }

    @Override
    public void play(String location) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnVideoSizeChangedListener(this);
        } else {
            // reset returns the reused player to its idle state, which setDataSource requires.
            mMediaPlayer.reset();
        }
        // onPrepare and "opening" go out before setDataSource, so the page hears of the attempt
        // even when it fails at once.
        mOnEventListener.onPrepare();
        mOnEventListener.onEvent(this, "opening", location);
        try {
            mMediaPlayer.setDataSource(location);
            // Without a surface yet, the display is attached later in surfaceCreated.
            if (mHolder != null)
                mMediaPlayer.setDisplay(mHolder);
            // prepareAsync returns at once; playback starts in onPrepared.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            mOnEventListener.onEvent(this, "error", e.toString());
        }
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            mOnEventListener.onEvent(this, "stopped");
        }
    }

    @Override
    public void setPosition(long milliSeconds) {
        // The cast to int limits a seek to about 24.8 days of milliseconds.
        if (mMediaPlayer != null)
            mMediaPlayer.seekTo((int) milliSeconds);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        mOnEventListener.onStart();
        mOnEventListener.onEvent(this, "playing");
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mOnEventListener.onEvent(this, "end");
        mOnEventListener.onFinished();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mOnEventListener.onEvent(this, "error", what, extra);
        // Returning true marks the error as handled, so MediaPlayer doesn't follow it with
        // onCompletion.
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mOnEventListener.onEvent(this, "buffering", percent);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // These are the inherited size fields, set before updateVideoSize, which AbstractPlayer
        // provides.
        mVideoWidth = width;
        mVideoHeight = height;
        updateVideoSize();
        mOnEventListener.onEvent(this, "video_size", width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mMediaPlayer != null)
            mMediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        // The player stops drawing on the destroyed surface; surfaceCreated attaches the new one.
        if (mMediaPlayer != null)
            mMediaPlayer.setDisplay(null);
    }
}
