// Stand-in for org.videolan.libvlc.MediaPlayer of the libVLC Android AAR, whose native engine does
// not load on the JVM that Robolectric uses; only the members VLCPlayer calls. A device build takes
// the real AAR instead. It renders nothing: it keeps the play state and time, and posts the events
// libVLC would post on the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

public class MediaPlayer {
    public static class Event {
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        public final int type;

        Event(int type) {
            this.type = type;
        }

        // Nothing to fetch: the stream is always fully buffered.
        public float getBuffering() {
            return 100f;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private EventListener mListener;
    private boolean mOpening;
    private long mTime;
    // Uptime when playback last started, -1 when not playing.
    private long mStarted = -1;
    private final IVLCVout mVout = new IVLCVout() {
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        // This does nothing and never calls the listener, unlike libVLC, which attaches the
        // surface and reports the video size through it.
        public void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener) {
        }

        public void detachViews() {
        }
    };

    public MediaPlayer(LibVLC libVLC) {
    }

    private void post(final int type) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener != null)
                    mListener.onEvent(new Event(type));
            }
        });
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public void setMedia(Media media) {
        mOpening = true;
        mTime = 0;
        mStarted = -1;
    }

    public void play() {
        if (mOpening)
            post(Event.Buffering);
        mOpening = false;
        mStarted = SystemClock.uptimeMillis();
        post(Event.Playing);
    }

    public void pause() {
        mTime = getTime();
        mStarted = -1;
        post(Event.Paused);
    }

    /**
     * This posts no event, unlike libVLC, which posts a Stopped event when playback stops.
     */
    public void stop() {
        mTime = 0;
        mStarted = -1;
    }

    // Like libVLC, pending events are dropped.
    public void release() {
        mListener = null;
        mHandler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying() {
        return mStarted >= 0;
    }

    public long getTime() {
        return mStarted < 0 ? mTime : mTime + SystemClock.uptimeMillis() - mStarted;
    }

    // No media is decoded, so the length stays unknown.
    public long getLength() {
        return 0;
    }

    public long setTime(long time) {
        mTime = time;
        if (mStarted >= 0)
            mStarted = SystemClock.uptimeMillis();
        return time;
    }
}
