// Stand-in for org.videolan.libvlc.Media of the libVLC Android AAR, whose native engine does not
// load on the JVM that Robolectric uses; only the members VLCPlayer calls. A device build takes the
// real AAR instead.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    /**
     * Both arguments are ignored here, whereas the real Media opens the URI natively.
     */
    public Media(LibVLC libVLC, Uri uri) {
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void release() {
    }
}
