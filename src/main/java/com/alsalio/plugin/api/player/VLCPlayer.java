/*
 * Plays a stream through libVLC and reports to the OnEventListener. The LibVLC instance and its
 * MediaPlayer are created together on the first play(location), with the SurfaceView attached as
 * video output, and are reused for later streams until release frees both. libVLC's player events
 * are translated into the same event names HWPlayer sends. The layout callback fills the inherited
 * video size fields.
 */
package com.alsalio.plugin.api.player;

import android.app.Activity;
import android.net.Uri;
import android.view.SurfaceView;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The "software" decoder: libVLC with hardware decoding off, drawing on the SurfaceView.
 */
public class VLCPlayer extends AbstractPlayer implements MediaPlayer.EventListener, IVLCVout.OnNewVideoLayoutListener {

    /**
     * Created and released together with mMediaPlayer; both are null before the first play and
     * after release.
     */
    private LibVLC mLibVLC = null;
    private MediaPlayer mMediaPlayer = null;

    public VLCPlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener, Position position) {
        super(activity, "software", surfaceView, listener, position);
    }

    @Override
    public long getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getTime();
    }

    @Override
    public String getDecoder() {
        return "software";
    }

    @Override
    public long getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getLength();
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        // No event is sent here; libVLC's Paused event reaches onEvent and is reported from there.
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    @Override
    public void play() {
        // The matching "playing" event comes from libVLC's Playing event.
        if (mMediaPlayer != null)
            mMediaPlayer.play();
    }

    @Override
    public void play(String location) {
        if (mMediaPlayer == null) {
            mLibVLC = new LibVLC(mActivity);
            mMediaPlayer = new MediaPlayer(mLibVLC);
            mMediaPlayer.setEventListener(this);
            mMediaPlayer.getVLCVout().setVideoView(mSurfaceView);
            // Attaching with this listener makes libVLC report the video size through
            // onNewVideoLayout.
            mMediaPlayer.getVLCVout().attachViews(this);
        }
        mOnEventListener.onPrepare();
        mOnEventListener.onEvent(this, "opening", location);
        Media media = new Media(mLibVLC, Uri.parse(location));
        // The first false turns hardware decoding off for this media; the second leaves it
        // unforced.
        media.setHWDecoderEnabled(false, false);
        mMediaPlayer.setMedia(media);
        // The player holds its own reference to the media, so this one is released right after
        // setMedia.
        media.release();
        mMediaPlayer.play();
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            // The player is stopped and its views detached before it is released, and LibVLC goes
            // last because the player was built on it.
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mLibVLC.release();
            mMediaPlayer = null;
            mLibVLC = null;
            mOnEventListener.onEvent(this, "stopped");
        }
    }

    @Override
    public void setPosition(long milliSeconds) {
        if (mMediaPlayer != null)
            mMediaPlayer.setTime(milliSeconds);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                // getBuffering is a float percentage; the cast drops the fraction, so 57.9 becomes
                // 57.
                mOnEventListener.onEvent(this, "buffering", (int) event.getBuffering());
                break;
            case MediaPlayer.Event.Playing:
                mOnEventListener.onStart();
                mOnEventListener.onEvent(this, "playing");
                break;
            case MediaPlayer.Event.Paused:
                mOnEventListener.onEvent(this, "paused");
                break;
            case MediaPlayer.Event.EndReached:
                mOnEventListener.onEvent(this, "end");
                mOnEventListener.onFinished();
                break;
            case MediaPlayer.Event.EncounteredError:
                // Unlike HWPlayer's error event, no error codes follow.
                mOnEventListener.onEvent(this, "error");
                break;
        }
    }

    @Override
    public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                                 int sarNum, int sarDen) {
        mVideoWidth = width;
        mVideoHeight = height;
        updateVideoSize();
        mOnEventListener.onEvent(this, "video_size", width, height);
    }
}
