package com.alsalio.plugin.api.player;

import android.app.Activity;
import android.view.SurfaceView;

public class VLCPlayer extends AbstractPlayer {
    public VLCPlayer(Activity activity, SurfaceView surfaceView, OnEventListener listener, Position position) {
        super(activity, "software", surfaceView, listener, position);
    }
    public long getCurrentPosition() { return 0; }
    public String getDecoder() { return "software"; }
    public long getDuration() { return 0; }
    public boolean isPlaying() { return false; }
    public void pause() {}
    public void play() {}
    public void play(String location) {}
    public void release() {}
    public void setPosition(long milliSeconds) {}
}
