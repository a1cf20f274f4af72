/*
 * The callback through which a player reports to its owner; onEvent's values follow the event
 * name, for example width and height after "video_size".
 */
package com.alsalio.plugin.api.player;

/**
 * What a player reports: onPrepare when it starts opening a stream, onStart when playback starts,
 * onFinished at the end of the stream, and onEvent for every state change the page should hear.
 */
public interface OnEventListener {
    void onEvent(AbstractPlayer player, String event, Object... values);
    void onFinished();
    void onPrepare();
    void onStart();
}
