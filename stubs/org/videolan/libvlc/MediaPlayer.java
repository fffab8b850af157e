// Stand-in for the native media engine's player: it decodes and shows nothing. play() checks that the
// media can be read (a file exists, an http(s) address answers 2xx) and posts Playing or
// EncounteredError to the main looper; time runs on the uptime clock from the media's :start-time=.
// What a decoder would read from the stream it takes from the static fields that a test or the start sets.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static long length = 0;
    public static boolean seekable = false;
    public static TrackDescription[] audioTracks = {};
    public static TrackDescription[] spuTracks = {};
    public static IMedia.VideoTrack videoTrack = null;
    /** The player made last, for a test to read back what the code set. */
    public static MediaPlayer latest;

    public Media media;
    public VLCVideoLayout attached;
    public ScaleType scale;
    public int volume = 100;
    public boolean released = false;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private EventListener listener;
    private boolean playing = false;
    private long position = 0;
    private long since = 0;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable end = () -> { position = getTime(); playing = false; emit(Event.EndReached); };

    public MediaPlayer(LibVLC lib) { latest = this; }

    public static class Event {
        public static final int Buffering = 1;
        public static final int Playing = 2;
        public static final int Paused = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public final int type;

        Event(int type) { this.type = type; }

        /**
         * Always 100 in this stub, whereas the real event carries the buffering percentage the
         * engine reports.
         */
        public float getBuffering() { return 100f; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    private void post(int type) { main.post(() -> emit(type)); }

    private void emit(int type) { if (listener != null) listener.onEvent(new Event(type)); }

    public void setMedia(Media media) { this.media = media; position = media.startTime(); }

    public void setUseOrientationFromBounds(boolean value) {}

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) { attached = layout; }

    public void detachViews() { attached = null; }

    public void setVideoScale(ScaleType scale) { this.scale = scale; }

    public void setVolume(int volume) { this.volume = volume; }

    public void play() {
        if (media == null || playing || released) return;
        Uri uri = media.uri;
        if ("file".equals(uri.getScheme())) started(new File(uri.getPath()).isFile());
        else new Thread(() -> started(answers(uri.toString()))).start();
    }

    private static boolean answers(String address) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            connection.disconnect();
            return status >= 200 && status < 300;
        } catch (Exception error) {
            return false;
        }
    }

    private void started(boolean readable) {
        main.post(() -> {
            if (released || playing) return;
            if (!readable) { emit(Event.EncounteredError); return; }
            playing = true;
            since = SystemClock.uptimeMillis();
            scheduleEnd();
            emit(Event.Playing);
        });
    }

    private void scheduleEnd() {
        main.removeCallbacks(end);
        if (playing && length > 0) main.postDelayed(end, Math.max(0, length - getTime()));
    }

    public void pause() {
        if (!playing) return;
        position = getTime();
        playing = false;
        main.removeCallbacks(end);
        post(Event.Paused);
    }

    public void stop() {
        position = getTime();
        playing = false;
        main.removeCallbacks(end);
    }

    public void release() { stop(); released = true; }

    public boolean isPlaying() { return playing; }

    public long getTime() { return playing ? position + SystemClock.uptimeMillis() - since : position; }

    public void setTime(long time) {
        position = time;
        since = SystemClock.uptimeMillis();
        scheduleEnd();
    }

    /**
     * Returns the static field shared by all players rather than a length read from the media.
     */
    public long getLength() { return length; }

    public boolean isSeekable() { return seekable; }

    public IMedia.VideoTrack getCurrentVideoTrack() { return videoTrack; }

    public TrackDescription[] getAudioTracks() { return audioTracks; }

    public TrackDescription[] getSpuTracks() { return spuTracks; }

    public int getAudioTrack() { return audioTrack; }

    public int getSpuTrack() { return spuTrack; }

    /**
     * Accepts any id and returns true in this stub, whereas the real player reports whether the
     * engine could select that track.
     */
    public boolean setAudioTrack(int id) { audioTrack = id; return true; }

    public boolean setSpuTrack(int id) { spuTrack = id; return true; }
}
