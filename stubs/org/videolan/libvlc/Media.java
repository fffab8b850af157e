// Stand-in for the native media engine's media: it keeps the Uri, options and decoder choice.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    public final Uri uri;
    public final List<String> options = new ArrayList<>();
    public boolean hardwareDecoding = true;

    public Media(LibVLC lib, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) { hardwareDecoding = enabled; }

    public void addOption(String option) { options.add(option); }

    /**
     * Frees nothing in this stub, whereas the real Media releases its native media here.
     */
    public void release() {}

    long startTime() {
        long start = 0;
        for (String option : options) {
            if (option.startsWith(":start-time=")) start = (long) (Double.parseDouble(option.substring(12)) * 1000D);
        }
        return start;
    }
}
