package com.calranor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.videolan.libvlc.MediaPlayer;

/** Starts the app as a device would and acts on it as the page and the user do. */
final class App {
    final MainActivity activity;
    final WebView web;
    final MainActivity.Native bridge;

    private App(MainActivity activity) {
        this.activity = activity;
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        web = (WebView) root.getChildAt(0);
        bridge = (MainActivity.Native) shadowOf(web).getJavascriptInterface("Native");
    }

    /** What a decoder would report is reset to the stand-in's defaults before each start. */
    static App start() {
        Page.events.clear();
        MediaPlayer.length = 0;
        MediaPlayer.seekable = false;
        MediaPlayer.audioTracks = new MediaPlayer.TrackDescription[0];
        MediaPlayer.spuTracks = new MediaPlayer.TrackDescription[0];
        MediaPlayer.videoTrack = null;
        return new App(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    App open(String json) { bridge.open(json); settle(); return this; }

    void control(String json) { bridge.control(json); settle(); }

    /** Lets threads of the app post their work, then runs the main looper on. */
    static void settle() {
        for (int round = 0; round < 2; round += 1) {
            try { Thread.sleep(15); } catch (InterruptedException ignored) {}
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Settles until the page has had the given number of events of a type, for at most 10 s. */
    static JSONObject await(String type, int count) {
        for (int round = 0; round < 500 && events(type).size() < count; round += 1) settle();
        return events(type).size() < count ? null : events(type).get(count - 1);
    }

    static void idleFor(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static List<JSONObject> events(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : Page.events) if (event.optString("type").equals(type)) found.add(event);
        return found;
    }

    static JSONObject last(String type) {
        List<JSONObject> found = events(type);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    static List<String> actions() {
        List<String> found = new ArrayList<>();
        for (JSONObject event : events("action")) found.add(event.optString("action"));
        return found;
    }

    /** The view in the activity, shown or not, whose text or description is the given one. */
    <T extends View> T view(String text) { return find(activity.getWindow().getDecorView(), text); }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) || text.equals(String.valueOf(view.getContentDescription()))) return (T) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i += 1) {
            T found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
