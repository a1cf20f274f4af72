// Stand-in for org.videolan.libvlc.LibVLC of the libVLC Android AAR, whose native engine does not
// load on the JVM that Robolectric uses; only the members VLCPlayer calls. A device build takes the
// real AAR instead.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    /**
     * The context is ignored here, whereas the real LibVLC loads its native engine.
     */
    public LibVLC(Context context) {
    }

    public void release() {
    }
}
