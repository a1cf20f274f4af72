/*
 * Base for video players that draw into a SurfaceView inside a FrameLayout. The static init picks
 * a concrete player by decoder mode, while subclasses supply playback and record the video size in
 * mVideoWidth and mVideoHeight. Position holds the target rectangle. resize, setPosition,
 * setAspect and updateVideoSize all end in updateVideoAspect, which turns the rectangle, the
 * display size and the chosen aspect mode into layout params on the surface.
 */
package com.alsalio.plugin.api.player;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

abstract public class AbstractPlayer {

    public static final String TAG = "TBPlayer/";

    public static class Position {
        public int left;
        public int top;
        public int width;
        public int height;
    }

    /**
     * The aspect modes stored in mAspect; these numbers are also what getAspectList sends as JSON.
     */
    public static class VideoAspect {
        public static final int FILL = 0;
        public static final int BEST_FIT = 1;
        public static final int FORMAT_16_9 = 2;
        public static final int FORMAT_4_3 = 3;
        public static final int FORMAT_1_1 = 4;
        public static final int FORMAT_2_21_1 = 5;
    }

    protected static int[] mAspectList = {
            VideoAspect.FILL,
            VideoAspect.BEST_FIT,
            VideoAspect.FORMAT_16_9,
            VideoAspect.FORMAT_4_3,
            VideoAspect.FORMAT_1_1,
            VideoAspect.FORMAT_2_21_1
    };

    private static final Gson GSON = new Gson();

    public static String getAspectList() {
        return GSON.toJson(mAspectList);
    }

    /**
     * These two names are the modes init understands: "software" selects VLCPlayer and anything
     * else selects HWPlayer.
     */
    public static String getDecodersJSON() {
        String[] decoders = {"hardware", "software"};
        return GSON.toJson(decoders);
    }

    public static AbstractPlayer init(Activity activity, String mode, SurfaceView surfaceView, OnEventListener listener, Position position) {
        return init(activity, mode, null, surfaceView, listener, position);
    }

    /**
     * A passed player is reused only when its decoder already equals mode. Otherwise a new
     * instance is returned and the old one is left untouched. mode must not be null.
     */
    public static AbstractPlayer init(Activity activity, String mode, AbstractPlayer player,SurfaceView surfaceView, OnEventListener listener, Position position) {
        if (player != null) {
            if (player.getDecoder().equals(mode)) {
                return player;
            }
        }
        if (mode.equals("software")) {
            return new VLCPlayer(activity, surfaceView, listener, position);
        } else {
            return new HWPlayer(activity, surfaceView, listener, position);
        }
    }

    /**
     * Zero width and height stand for full screen, because updateVideoAspect replaces them with
     * the display size.
     */
    private static Position getDefaultPosition() {
        Position r = new Position();
        r.top = 0;
        r.left = 0;
        r.width = r.height = 0;
        return r;
    }

    protected Activity mActivity;

    private final String mPlayerName;

    protected OnEventListener mOnEventListener;

    protected Position mPosition;

    protected SurfaceView mSurfaceView;


    protected int mAspect;

    protected int mVideoHeight;

    protected int mVideoWidth;

    protected AbstractPlayer(Activity activity, String playerName, SurfaceView surfaceView, OnEventListener listener, Position position) {
        this.mActivity = activity;
        this.mPlayerName = playerName;
        this.mSurfaceView = surfaceView;
        this.mOnEventListener = listener;
        // A null position becomes the all-zero default, so mPosition is never null after
        // construction.
        this.mPosition = position == null ? getDefaultPosition() : position;
        mAspect = VideoAspect.FILL;
        mVideoWidth = mVideoHeight = 0;
    }

    // Fits a box of the given height/width ratio centered inside the current position.
    private void resizeByAspect(FrameLayout.LayoutParams lp, float aspect) {
        // Both ratios are height over width. With a 1920x1080 box and 4:3 (0.75), containerAspect
        // 0.5625 is smaller, so width becomes 1080/0.75 = 1440 and leftMargin becomes left + 240,
        // with the picture centred horizontally. A taller box instead shrinks the height and
        // centres the picture vertically.
        float containerAspect = (float)mPosition.height/mPosition.width;
        if (containerAspect > aspect) {
            int height = (int)(mPosition.width*aspect);
            lp.topMargin = mPosition.top + (mPosition.height - height) / 2;
            lp.height = height;
            lp.width = mPosition.width;
            lp.leftMargin = mPosition.left;
        } else {
            int width = (int)(mPosition.height/aspect);
            lp.leftMargin = mPosition.left + (mPosition.width-width) / 2;
            lp.width = width;
            lp.height = mPosition.height;
            lp.topMargin = mPosition.top;
        }
    }

    abstract public long getCurrentPosition();


    abstract public String getDecoder();

    abstract public  long getDuration();

    public int getAspect() {
        return mAspect;
    }

    public String getPlayerName() {
        return mPlayerName;
    }

    public Position getPosition() {
        return mPosition;
    }

    public String getPositionJSON() {
        return GSON.toJson(getPosition());
    }

    public abstract boolean isPlaying();

    public abstract void pause();

    abstract public void play();

    abstract public void play(String location);

    abstract public void release();

    /**
     * Changes the shared Position object in place, so anyone holding the instance from getPosition
     * sees the new values.
     */
    public void resize(int left, int top, int width, int height) {
        mPosition.left = left;
        mPosition.top = top;
        mPosition.width = width;
        mPosition.height = height;
        updateVideoAspect();
    }

    public void setAspect(int value) {
        mAspect = value;
        updateVideoAspect();
    }

    public void setDefaultPosition() {
        setPosition(getDefaultPosition());
    }

    abstract public void setPosition(long milliSeconds);

    /**
     * The given object is kept, not copied, and zero sizes in it are later overwritten with the
     * display size.
     */
    public void setPosition(Position position) {
        if (position == null) {
            mPosition = getDefaultPosition();
        } else {
            mPosition = position;
        }
        updateVideoAspect();
    }

    /**
     * Malformed JSON is printed and the current position stays. JSON that parses to null falls
     * back to the default position.
     */
    public void setPositionJson(String json) {
        try {
            setPosition(GSON.fromJson(json, Position.class));
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    public void updateVideoAspect() {
        updateVideoAspect(false);
    }

    public void updateVideoAspect(boolean isFullscreen) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // getRealSize includes system decoration areas such as the navigation bar, while older
        // releases only offer the smaller usable size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }

        // Writes back into mPosition, so a default position is turned into the screen size. Full
        // screen overrides any set size while keeping left and top.
        if (mPosition.height == 0 || mPosition.width == 0 || isFullscreen) {
            mPosition.height = size.y;
            mPosition.width = size.x;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mSurfaceView.getLayoutParams();
       
        // Until the subclass records a video size, the surface simply fills the position, whatever
        // the aspect mode.
        if (mVideoHeight != 0 && mVideoWidth != 0) {
            // An mAspect outside these cases leaves the layout params as they were before this
            // call.
            switch(mAspect) {
                case VideoAspect.FILL:
                    lp.leftMargin = mPosition.left;
                    lp.width = mPosition.width;
                    lp.height = mPosition.height;
                    lp.topMargin = mPosition.top;
                    break;
                case VideoAspect.BEST_FIT:

                    // Uses the video's own ratio, so 1280x720 gives 0.5625.
                    resizeByAspect(lp, (float)mVideoHeight/mVideoWidth);
                    break;
                case VideoAspect.FORMAT_16_9:
                    resizeByAspect(lp, 9.0f / 16.0f);
                    break;
                case VideoAspect.FORMAT_4_3:
                    resizeByAspect(lp, 3.0f / 4.0f);
                    break;
                case VideoAspect.FORMAT_1_1:
                    resizeByAspect(lp, 1);
                    break;
                case VideoAspect.FORMAT_2_21_1:
                    // A 2.21:1 picture is 1/2.21, about 0.452, high per unit of width.
                    resizeByAspect(lp, 1/2.21f);
                    break;
            }
        } else {
            lp.leftMargin = mPosition.left;
            lp.width = mPosition.width;
            lp.height = mPosition.height;
            lp.topMargin = mPosition.top;
        }
        Log.d(TAG, String.format("Resize layout (%d, %d, %d, %d) video (%d, %d)", lp.leftMargin, lp.topMargin, lp.width, lp.height, mVideoWidth, mVideoHeight));
        // The params were edited in place, so requestLayout is needed for the new margins and size
        // to take effect.
        mSurfaceView.requestLayout();
        mSurfaceView.invalidate();
    }

    public void updateVideoSize() {

        updateVideoSize(false);
    }

    public void updateVideoSize(boolean fullScreen) {
        // Fixes the surface buffer to the video's pixel size when that size is known, then redoes
        // the layout. fullScreen forces the display size as the position.
        if (mSurfaceView.getHolder() != null && mVideoWidth > 0 && mVideoHeight > 0) {
            mSurfaceView.getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        }
        updateVideoAspect(fullScreen);
    }
}
