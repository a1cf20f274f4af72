package com.alsalio.plugin.api.player;

import android.app.Activity;
import android.view.SurfaceView;

public class HWPlayer extends AbstractPlayer {
    public HWPlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener, Position position) {
        super(activity, "hardware", surfaceView, listener, position);
    }
    public long getCurrentPosition() { return 0; }
    public String getDecoder() { return "hardware"; }
    public long getDuration() { return 0; }
    public boolean isPlaying() { return false; }
    public void pause() {}
    public void play() {}
    public void play(String location) {}
    public void release() {}
    public void setPosition(long milliSeconds) {}
}
