// Stand-in for org.videolan.libvlc.IVLCVout of the libVLC Android AAR, whose native engine does not
// load on the JVM that Robolectric uses; only the members VLCPlayer calls. A device build takes the
// real AAR instead.
package org.videolan.libvlc;

import android.view.SurfaceView;

public interface IVLCVout {
    interface OnNewVideoLayoutListener {
        void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight,
                              int sarNum, int sarDen);
    }

    void setVideoView(SurfaceView videoSurfaceView);

    void attachViews(OnNewVideoLayoutListener onNewVideoLayoutListener);

    void detachViews();
}
