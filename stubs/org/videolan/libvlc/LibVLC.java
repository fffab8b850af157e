// Stand-in for the native media engine, which cannot load on this JVM: it keeps its options only.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public final ArrayList<String> options;
    public boolean released = false;

    public LibVLC(Context context, ArrayList<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() { released = true; }
}
