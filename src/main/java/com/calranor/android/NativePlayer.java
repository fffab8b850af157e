/*
 * Runs a full-screen or embedded video player built on LibVLC, driven by JSON commands from the
 * activity and reporting back to it with JSON events. open() validates a session token, builds the
 * view state and starts a player through begin(); control() then accepts commands only when they
 * carry the same token. Player events, a one-second tick, a 35-second start timeout and a bounded
 * live retry loop update the shared overlay, controls and media session. Every callback checks
 * viewGeneration, so work scheduled for a released player is dropped. stop() and release() undo
 * everything, with release() also freeing the shared LibVLC instance.
 */
package com.calranor.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

final class NativePlayer {
    /**
     * Owning activity; every user action is forwarded to it by name, and events are passed back to
     * it as JSON.
     */
    private final MainActivity activity;
    private final boolean tv;
    private final AudioManager audio;
    private final FrameLayout screen;
    private final VLCVideoLayout video;
    private final TextView title;
    private final TextView message;
    private final LinearLayout controls;
    private final Button toggle;
    private final Button previous;
    private final Button next;
    private final Button channels;
    private final Button archive;
    private final Button favorite;
    private final Button nextEpisode;
    private final Button rotate;
    private final SeekBar seek;
    private final TextView time;
    private final MediaSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each button's Turkish and English text, in creation order, so open() can relabel them all
     * when the locale changes.
     */
    private final Map<Button, String[]> labels = new LinkedHashMap<>();

    /**
     * Created on the first open() and kept across later opens; only release() frees it.
     */
    private LibVLC lib;
    private MediaPlayer player;
    private JSONObject source;
    /**
     * Session id from the last open(); control() ignores any command whose token differs, and
     * every outgoing event carries it.
     */
    private String token = "";
    private boolean live = false;
    private boolean english = false;
    /**
     * True only for live sources shown in the embedded rectangle instead of full screen.
     */
    private boolean preview = false;
    private boolean active = false;
    /**
     * Set when the current player first reports Playing; it gates hiding the buffering message and
     * the controls auto-hide.
     */
    private boolean ready = false;
    private boolean seeking = false;
    private boolean software = false;
    /**
     * Keeps retryOrFail from scheduling a second retry before the one already scheduled reaches
     * begin(), which clears it.
     */
    private boolean retryPending = false;
    private boolean initialPreferencesApplied = false;
    private int retries = 0;
    /**
     * Bumped by begin(), failed() and stop(); listeners and delayed retries capture the value they
     * started with and do nothing once it has moved on.
     */
    private int viewGeneration = 0;
    /**
     * Last position in milliseconds seen by refresh(); decoder() restarts from it.
     */
    private long lastTime = 0;
    private AlertDialog dialog;
    private JSONObject previewBounds;

    /**
     * Auto-hide action for the controls, posted by scheduleHide().
     */
    private final Runnable hide = () -> showControls(false);
    /**
     * Once a second while active, sends a time event and refreshes the controls; when active turns
     * false it returns without reposting, so the loop ends.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            send("time", "");
            refresh();
            handler.postDelayed(this, 1000L);
        }
    };
    /**
     * Posted by begin() for 35 seconds and cancelled when Playing arrives, so a stream that never
     * starts ends in failed().
     */
    private final Runnable timeout = () -> failed(tr("Yayın zamanında başlayamadı. Bağlantıyı kontrol edip yeniden dene.", "The stream did not start in time. Check the source and retry."));

    /**
     * A full or transient focus loss pauses playback, a duck request lowers volume to 25, and
     * regaining focus restores 100.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) suspend();
        else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK && player != null) player.setVolume(25);
        else if (change == AudioManager.AUDIOFOCUS_GAIN && player != null) player.setVolume(100);
    };

    /**
     * Builds the whole view tree in code, attaches it to root hidden, and sets up the media
     * session; nothing plays until open().
     */
    NativePlayer(MainActivity activity, FrameLayout root, boolean tv) {
        this.activity = activity;
        this.tv = tv;
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        screen = new FrameLayout(activity);
        screen.setBackgroundColor(Color.BLACK);
        screen.setVisibility(View.GONE);
        screen.setFocusable(true);
        video = new VLCVideoLayout(activity);
        screen.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Transparent view over the video, added before the message and controls so it sits
        // beneath them; a tap asks for full screen in preview mode and toggles the controls
        // otherwise.
        View tap = new View(activity);
        tap.setContentDescription("Tam ekran / Oynatma kontrolleri");
        tap.setOnClickListener(clicked -> {
            if (preview) activity.action("fullscreen");
            else toggleControls();
        });
        screen.addView(tap, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        message = label(18);
        message.setGravity(Gravity.CENTER);
        message.setPadding(dp(22), dp(14), dp(22), dp(14));
        message.setBackgroundColor(0xda221c35);
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER); messageParams.setMargins(dp(24), 0, dp(24), 0);
        screen.addView(message, messageParams);

        controls = new LinearLayout(activity);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setPadding(dp(tv ? 30 : 14), dp(14), dp(tv ? 30 : 14), dp(12));
        controls.setBackgroundColor(0xe0101120);
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        Button back = button("←", () -> activity.action("back"));
        back.setContentDescription("Geri");
        top.addView(back);
        title = label(tv ? 22 : 18);
        title.setMaxLines(2);
        title.setPadding(dp(12), 0, dp(12), 0);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        rotate = button("⤢", () -> {
            // Flips between sensor portrait and sensor landscape based on the current orientation;
            // it does nothing on TV, where the button is also hidden.
            if (!tv) activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        });
        rotate.setContentDescription("Ekranı döndür");
        rotate.setVisibility(tv ? View.GONE : View.VISIBLE);
        top.addView(rotate);
        controls.addView(top);
        time = label(14);
        time.setPadding(dp(4), dp(8), 0, 0);
        controls.addView(time);
        seek = new SeekBar(activity);
        // Progress runs from 0 to 10000 as a share of the media length, so 2500 means a quarter of
        // the way.
        seek.setMax(10000);
        seek.setContentDescription("Video zaman çizelgesi");
        seek.setMinimumHeight(dp(42));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While the user drags, the auto-hide is cancelled and refresh() stops moving the
            // thumb.
            @Override public void onStartTrackingTouch(SeekBar bar) { seeking = true; handler.removeCallbacks(hide); }
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Shows the time under the thumb during a drag, e.g. progress 2500 on a 120000 ms
                // stream shows "00:30 / 02:00".
                if (user && player != null) time.setText(clock((long) (player.getLength() * progress / 10000D)) + " / " + clock(player.getLength()));
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                // Converts progress to seconds, e.g. 2500 of 120000 ms gives 30000 ms, which is 30
                // s; the result goes through requestSeek rather than straight to the player.
                if (player != null) requestSeek((player.getLength() * bar.getProgress() / 10000D) / 1000D);
                seeking = false;
                scheduleHide();
            }
        });
        controls.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
        HorizontalScrollView actionScroller = new HorizontalScrollView(activity);
        actionScroller.setHorizontalScrollBarEnabled(false);
        actionScroller.setFillViewport(false);
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actionScroller.addView(actions);
        previous = button("− Kanal", () -> activity.action("previous"));
        actions.addView(previous);
        next = button("+ Kanal", () -> activity.action("next"));
        actions.addView(next);
        channels = button("Kanallar", () -> activity.action("channels"));
        actions.addView(channels);
        actions.addView(button("−10 sn", () -> relativeSeek(-10)));
        toggle = button("Duraklat", this::toggle);
        actions.addView(toggle);
        actions.addView(button("+10 sn", () -> relativeSeek(10)));
        actions.addView(button("Ses", () -> tracks(false)));
        actions.addView(button("Altyazı", () -> tracks(true)));
        actions.addView(button("Görüntü", this::picture));
        favorite = button("☆ Favori", () -> activity.action("favorite"));
        actions.addView(favorite);
        archive = button("Arşiv / EPG", () -> activity.action("archive"));
        actions.addView(archive);
        nextEpisode = button("Sonraki bölüm", () -> activity.action("nextEpisode"));
        actions.addView(nextEpisode);
        actions.addView(button("Yeniden aç", () -> activity.action("retry")));
        actions.addView(button("Kod çözücü", this::decoder));
        controls.addView(actionScroller, new LinearLayout.LayoutParams(MATCH_PARENT, dp(55)));
        screen.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        root.addView(screen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // In preview mode every layout change of the root refits the rectangle and runs the page's
        // preview refresh hook, if the page defines it.
        root.addOnLayoutChangeListener((v, left, t, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (active && preview) {
                applyPresentation();
                activity.eval("window.BestXRefreshPreview&&window.BestXRefreshPreview()");
            }
        });

        // Lets media buttons and system transport controls reach the player; refresh() keeps its
        // playback state current.
        session = new MediaSession(activity, "CalraNor");
        session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { if (player != null) { requestFocus(); player.play(); } }
            @Override public void onPause() { suspend(); }
            @Override public void onStop() { activity.action("close"); }
            @Override public void onSeekTo(long positionMs) { requestSeek(positionMs / 1000D); }
            // Next switches to the next channel for live streams and to the next episode
            // otherwise; previous changes channel when live and rewinds 10 seconds otherwise.
            @Override public void onSkipToNext() { activity.action(live ? "next" : "nextEpisode"); }
            @Override public void onSkipToPrevious() { if (live) activity.action("previous"); else relativeSeek(-10); }
        });
    }

    /**
     * Picks the English string when the locale from the last open() starts with "en", and the
     * Turkish one otherwise.
     */
    private String tr(String turkish, String originalEnglish) { return english ? originalEnglish : turkish; }

    /**
     * Converts dp to pixels with rounding, e.g. 14 dp at density 2.75 is 38.5, which rounds to 39
     * px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView label(int size) {
        TextView view = new TextView(activity);
        view.setTextColor(Color.WHITE);
        view.setTextSize(size);
        return view;
    }

    /**
     * Makes a styled button whose background switches to the highlighted drawable when focused or
     * pressed, so D-pad focus is visible on TV.
     */
    private Button button(String text, Runnable action) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(tv ? 16 : 14);
        button.setAllCaps(false);
        button.setMinWidth(dp(52));
        button.setMinimumHeight(dp(46));
        button.setPadding(dp(12), dp(5), dp(12), dp(5));
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xff7152b5);
        focused.setCornerRadius(dp(7));
        focused.setStroke(dp(2), 0xffffff75);
        GradientDrawable idle = new GradientDrawable();
        idle.setColor(0xff28243d);
        idle.setCornerRadius(dp(7));
        idle.setStroke(dp(1), 0xff63577a);
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, idle);
        button.setBackground(states);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(46));
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        button.setLayoutParams(params);
        // Texts not listed here, such as the arrow symbols, keep the same text in both languages.
        String english = switch (text) {
            case "Duraklat" -> "Pause";
            case "−10 sn" -> "−10 sec";
            case "+10 sn" -> "+10 sec";
            case "Ses" -> "Audio";
            case "Altyazı" -> "Subtitles";
            case "Görüntü" -> "Picture";
            case "− Kanal" -> "− Channel";
            case "+ Kanal" -> "+ Channel";
            case "Kanallar" -> "Channels";
            case "Yeniden aç" -> "Retry";
            case "Kod çözücü" -> "Decoder";
            case "☆ Favori" -> "☆ Favorite";
            case "Arşiv / EPG" -> "Catch-up / EPG";
            case "Sonraki bölüm" -> "Next episode";
            default -> text;
        };
        labels.put(button, new String[]{text, english});
        // Any click or gained focus restarts the auto-hide timer, so moving around the controls
        // keeps them on screen.
        button.setOnClickListener(clicked -> { action.run(); scheduleHide(); });
        button.setOnFocusChangeListener((caller, gained) -> { if (gained) scheduleHide(); });
        return button;
    }

    boolean visible() { return active && screen.getVisibility() == View.VISIBLE; }
    boolean active() { return active; }
    boolean fullscreen() { return active && !preview; }

    /**
     * Preview is honoured only for live sources; a preview request for other media shows full
     * screen. Controls are shown in full screen and hidden in preview.
     */
    private void presentation(boolean requested, JSONObject bounds) {
        preview = live && requested;
        previewBounds = bounds;
        activity.playbackVisible(active, preview);
        applyPresentation();
        showControls(!preview);
    }

    /**
     * Places the screen for the current mode: full size in full screen, or the page rectangle
     * scaled into the web view in preview, hidden when that rectangle is missing, marked hidden,
     * or rejected by the fit.
     */
    private void applyPresentation() {
        if (!active) return;
        if (!preview) {
            screen.setLayoutParams(new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            screen.setVisibility(View.VISIBLE);
            return;
        }
        JSONObject bounds = previewBounds;
        if (bounds == null || bounds.optBoolean("hidden")) {
            screen.setVisibility(View.INVISIBLE);
            return;
        }
        // Missing left and top default to -1 and missing size to 0, leaving PreviewGeometry.fit to
        // turn them into a rectangle or null.
        int[] fitted = PreviewGeometry.fit(
            activity.webWidth(), activity.webHeight(),
            bounds.optDouble("viewportWidth"), bounds.optDouble("viewportHeight"),
            bounds.optDouble("left", -1), bounds.optDouble("top", -1),
            bounds.optDouble("width", 0), bounds.optDouble("height", 0)
        );
        if (fitted == null) {
            screen.setVisibility(View.INVISIBLE);
            return;
        }
        // The fitted array is read as left, top, width and height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(fitted[2], fitted[3]);
        params.leftMargin = fitted[0];
        params.topMargin = fitted[1];
        // setLayoutParams asks for a new layout, and the root's layout listener calls back into
        // this method in preview, so params are written only when they differ, which stops the two
        // from feeding each other.
        FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) screen.getLayoutParams();
        if (current.width != params.width || current.height != params.height
            || current.leftMargin != params.leftMargin || current.topMargin != params.topMargin) {
            screen.setLayoutParams(params);
        }
        screen.setVisibility(View.VISIBLE);
    }

    /**
     * Starts a new session: stops any current one, applies the input's settings to the view, then
     * starts playback. An invalid token leaves the player stopped and hidden.
     */
    void open(JSONObject input) {
        stop();
        lastTime = 0;
        source = input;
        token = input.optString("token");
        // Token must be 1 to 80 ASCII letters, digits or hyphens.
        if (!token.matches("[A-Za-z0-9-]{1,80}")) return;
        english = input.optString("locale").startsWith("en");
        live = input.optBoolean("live");
        software = input.optBoolean("software");
        retries = 0;
        for (Map.Entry<Button, String[]> entry : labels.entrySet()) entry.getKey().setText(entry.getValue()[english ? 1 : 0]);
        // active must be true before begin(), because failed() and the player listener do nothing
        // while it is false.
        active = true;
        ready = false;
        presentation(input.optBoolean("preview"), input.optJSONObject("bounds"));
        if (!preview) screen.requestFocus();
        title.setText(input.optString("name", "BestX Player"));
        previous.setVisibility(live ? View.VISIBLE : View.GONE);
        next.setVisibility(live ? View.VISIBLE : View.GONE);
        channels.setVisibility(live ? View.VISIBLE : View.GONE);
        favorite.setVisibility(input.optBoolean("demo") ? View.GONE : View.VISIBLE);
        archive.setVisibility(live ? View.VISIBLE : View.GONE);
        nextEpisode.setVisibility(input.optBoolean("nextEpisode") ? View.VISIBLE : View.GONE);
        seek.setVisibility(live ? View.GONE : View.VISIBLE);
        showControls(true);
        message.setText(tr("Yayın açılıyor…", "Opening stream…"));
        message.setVisibility(View.VISIBLE);

        try {
            if (lib == null) {
                // Network and file caching are given in milliseconds to LibVLC.
                ArrayList<String> options = new ArrayList<>(Arrays.asList(
                    "--no-video-title-show", "--quiet", "--network-caching=1500", "--file-caching=300"
                ));
                lib = new LibVLC(activity, options);
            }
            begin(input.optDouble("offset", 0));
        } catch (Exception | UnsatisfiedLinkError error) {
            failed(tr("Oynatıcı başlatılamadı. APK’yi yeniden kur.", "Player could not start. Reinstall the APK."));
        }
        // The tick is restarted even after a failure; it still sends time events while the session
        // stays active.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    /**
     * Replaces the current player with a new one for source, starting at offsetSeconds for
     * non-live media. It is used by open(), live retries and decoder changes, and each call
     * invalidates listeners left over from the previous player.
     */
    private void begin(double offsetSeconds) throws Exception {
        ready = false;
        initialPreferencesApplied = false;
        retryPending = false;
        handler.removeCallbacks(timeout);
        // The new generation is captured before the old player is released, so its listener and
        // any pending retry see a mismatch.
        final int generation = ++viewGeneration;
        releasePlayer();
        String raw = source.optString("url");
        Media media;
        // Demo assets are taken only from this fixed list of names. Each is copied once from www/
        // into the cache dir and reused on later opens; a copy that fails partway is deleted.
        if (source.optBoolean("demo") && raw.matches("assets/test-(video\\.mp4|mp2\\.ts|4k-avc\\.mp4|4k-hevc-multi\\.mkv)")) {
            File cache = new File(activity.getCacheDir(), raw.substring("assets/".length()));
            if (!cache.exists()) {
                try (InputStream input = activity.getAssets().open("www/" + raw); OutputStream output = new FileOutputStream(cache)) {
                    byte[] buffer = new byte[32768];
                    int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                } catch (Exception error) {
                    cache.delete();
                    throw error;
                }
            }
            // Local copies are played from the cache file; all other URLs go through
            // NetworkPolicy.httpUri before being parsed.
            media = new Media(lib, Uri.fromFile(cache));
        } else {
            media = new Media(lib, Uri.parse(NetworkPolicy.httpUri(raw).toString()));
        }
        media.setHWDecoderEnabled(!software, false);
        media.addOption(":http-user-agent=CalraNor/1.0.2 (Android)");
        media.addOption(":http-reconnect");
        media.addOption(":sub-autodetect-file=0");
        String audioLanguage = source.optString("audioLanguage", "auto");
        // Only two- or three-letter lowercase codes are passed on; "auto" and any other value add
        // no audio-language option.
        if (audioLanguage.matches("[a-z]{2,3}")) media.addOption(":audio-language=" + audioLanguage);
        String subtitleLanguage = source.optString("subtitleLanguage", "off");
        if (subtitleLanguage.matches("[a-z]{2,3}") && !subtitleLanguage.equals("off")) {
            media.addOption(":sub-language=" + subtitleLanguage);
        }
        // Start offset applies only to non-live media and is capped at 172800 s, which is 48
        // hours.
        if (offsetSeconds > 0 && !live) media.addOption(":start-time=" + Math.min(offsetSeconds, 172800D));
        player = new MediaPlayer(lib);
        player.setUseOrientationFromBounds(true);
        player.attachViews(video, null, true, false);
        // Once the media is handed to the player, the local reference is released.
        player.setMedia(media); media.release();
        player.setEventListener(event -> {
            // Events from a replaced player, or after stop() or failed(), are dropped.
            if (!active || generation != viewGeneration) return;
            switch (event.type) {
                case MediaPlayer.Event.Buffering:
                    // Partial buffering shows a message; full buffering hides it only after the
                    // first Playing, so the opening message stays until playback starts.
                    if (event.getBuffering() < 100f) { message.setText(tr("Yayın yükleniyor…", "Buffering…")); message.setVisibility(View.VISIBLE); }
                    else if (ready) message.setVisibility(View.GONE);
                    break;
                case MediaPlayer.Event.Playing:
                    handler.removeCallbacks(timeout); ready = true; message.setVisibility(View.GONE);
                    // Turns subtitles off only on the first Playing of this player, so a track the
                    // user picks later is not reset by a resume.
                    if (!initialPreferencesApplied) {
                        initialPreferencesApplied = true;
                        String preferredSubtitle = source.optString("subtitleLanguage", "off");
                        if (preferredSubtitle.equals("off")) player.setSpuTrack(-1);
                    }
                    send("playing", ""); refresh(); scheduleHide(); break;
                case MediaPlayer.Event.Paused: send("paused", ""); showControls(true); break;
                // End of a live stream is treated as a dropped connection and retried; for other
                // media it reports ended and shows the controls.
                case MediaPlayer.Event.EndReached: if (live) retryOrFail(generation); else { send("ended", ""); showControls(true); } break;
                case MediaPlayer.Event.EncounteredError: retryOrFail(generation); break;
                default: break;
            }
        });
        String scale = source.optString("pictureMode", "contain");
        // "cover" maps to fit-screen, "fill" to fill, and anything else, including the default
        // "contain", to best fit; picture() uses the same order.
        player.setVideoScale(scale.equals("cover") ? MediaPlayer.ScaleType.SURFACE_FIT_SCREEN : scale.equals("fill") ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        requestFocus();
        session.setActive(true);
        player.play();
        handler.removeCallbacks(timeout);
        // The start timeout is re-armed for every begin(), including retries.
        handler.postDelayed(timeout, 35000L);
    }

    /**
     * Live streams get up to two reconnects, with 1800 ms before the first and 3600 ms before the
     * second; a third error, or any error on non-live media, ends in failed().
     */
    private void retryOrFail(int generation) {
        if (retryPending || !active || generation != viewGeneration) return;
        retryPending = true;
        if (live && retries < 2) {
            retries += 1;
            message.setText(tr("Yayına yeniden bağlanılıyor… ", "Reconnecting… ") + retries + "/2");
            message.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> {
                // The retry runs only if no stop, failure or newer begin() happened while it
                // waited.
                if (active && generation == viewGeneration) {
                    try { begin(0); } catch (Exception error) { failed(tr("Yayın açılamadı.", "Stream unavailable.")); }
                }
            }, 1800L * retries);
            return;
        }
        failed(tr("Yayın açılamadı. Bağlantıyı kontrol et veya Kod çözücü → Yazılımsal seçeneğini dene.", "Stream unavailable. Check the source or try Decoder → Software."));
    }

    /**
     * Shows the reason, reports an error event and releases the player, but leaves active true so
     * the screen and message stay up until stop().
     */
    private void failed(String reason) {
        if (!active) return;
        handler.removeCallbacks(timeout);
        message.setText(reason);
        message.setVisibility(View.VISIBLE);
        // Moving viewGeneration here cancels any pending retry and any late event from the
        // released player.
        send("error", reason); ready = false; viewGeneration += 1; releasePlayer(); session.setActive(false); audio.abandonAudioFocus(focus); showControls(true);
    }

    private void requestFocus() {
        audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Pauses only a player that is playing; it is also the reaction to losing audio focus and to
     * the media session pause.
     */
    void suspend() { if (player != null && player.isPlaying()) player.pause(); }

    private void toggle() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else { requestFocus(); player.play(); }
        refresh();
    }

    /**
     * Syncs the time label, play/pause text, seek bar and media session state from the player; the
     * tick calls it each second.
     */
    private void refresh() {
        if (player == null) return;
        long length = Math.max(0, player.getLength()), position = Math.max(0, player.getTime());
        lastTime = position;
        time.setText(clock(position) + (live ? " · " + tr("CANLI", "LIVE") : " / " + clock(length)));
        toggle.setText(player.isPlaying() ? tr("Duraklat", "Pause") : tr("Oynat", "Play"));
        seek.setEnabled(!live && length > 0 && player.isSeekable());
        // Thumb position is position × 10000 / length, e.g. 30000 of 120000 ms gives 2500, capped
        // at 10000, and left alone while the user drags.
        if (!seeking) seek.setProgress(length > 0 ? (int) Math.min(10000, position * 10000 / length) : 0);
        session.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS).setState(player.isPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, position, player.isPlaying() ? 1f : 0f).build());
    }

    /**
     * Formats milliseconds, with hours only when non-zero: 3725000 ms gives "1:02:05" and 65000 ms
     * gives "01:05"; negative input shows "00:00".
     */
    private static String clock(long millis) {
        long total = Math.max(0, millis / 1000), h = total / 3600, m = (total / 60) % 60, s = total % 60;
        return h > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s) : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    /**
     * Does not move the player; it reports a seek action to the activity, clamped at 0 s, and
     * ignores live streams and non-finite values. In this class the player time changes only on a
     * "seek" command in control().
     */
    private void requestSeek(double seconds) {
        if (!live && Double.isFinite(seconds)) {
            JSONObject event = new JSONObject();
            try { event.put("type", "action"); event.put("action", "seek"); event.put("seconds", Math.max(0.0, seconds)); } catch (JSONException ignored) {}
            activity.event(event);
        }
    }

    /**
     * Asks for a seek of delta seconds from the current position and shows the controls, even for
     * live streams, where no seek is sent.
     */
    private void relativeSeek(double delta) {
        if (player != null && !live) requestSeek(player.getTime() / 1000D + delta);
        showControls(true);
    }

    /**
     * Runs one command from the activity; commands without the current token are ignored, and
     * unknown names do nothing.
     */
    void control(JSONObject command) {
        String name = command.optString("command");
        if (!command.optString("token").equals(token)) return;
        switch (name) {
            case "play": if (player != null) { requestFocus(); player.play(); } break;
            case "pause": suspend(); break;
            case "toggle": toggle(); break;
            case "seek": {
                if (player == null || live || !player.isSeekable()) break;
                double seconds = command.optDouble("seconds", -1D);
                if (Double.isFinite(seconds) && seconds >= 0D) {
                    // Target is clamped to 100 ms before the end, e.g. a 60000 ms stream asked for
                    // 75 s seeks to 59900 ms.
                    player.setTime((long) Math.min(seconds * 1000D, Math.max(0, player.getLength() - 100)));
                }
                break;
            }
            case "channels": showChannels(command); break;
            case "subtitle": if (player != null) player.setSpuTrack(command.optInt("id", -1)); break;
            case "audio": if (player != null) player.setAudioTrack(command.optInt("id", -1)); break;
            case "stop": stop(); break;
            case "presentation": presentation(command.optBoolean("preview"), command.optJSONObject("bounds")); break;
        }
    }

    /**
     * Shows one page of channel rows; choosing a row reports its own index, and the arrow buttons
     * ask for the page 100 rows before or after the given offset.
     */
    private void showChannels(JSONObject payload) {
        JSONArray rows = payload.optJSONArray("rows");
        if (rows == null) return;
        String[] labels = new String[rows.length()];
        // Dialog position i maps to rows[i], and the click handler reads the same array, so the
        // two stay in step.
        for (int i = 0; i < labels.length; i += 1) labels[i] = rows.optJSONObject(i).optString("name");
        // Only one dialog is kept in the field, so an open one is dismissed before it is replaced.
        if (dialog != null) dialog.dismiss();
        handler.removeCallbacks(hide);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(tr("Kanallar", "Channels") + " · " + payload.optInt("total"))
            .setSingleChoiceItems(labels, payload.optInt("selected", -1), (d, index) -> {
                JSONObject row = rows.optJSONObject(index);
                if (row != null) {
                    JSONObject event = new JSONObject();
                    try {
                        event.put("type", "action"); event.put("action", "channel");
                        event.put("index", row.optInt("index"));
                    } catch (JSONException ignored) {}
                    activity.event(event);
                }
                d.dismiss();
            })
            .setNegativeButton(tr("Kapat", "Close"), (d, index) -> scheduleHide());
        if (payload.optBoolean("hasPrevious")) builder.setNeutralButton("←", (d, index) -> channelPage(payload.optInt("offset") - 100));
        if (payload.optBoolean("hasNext")) builder.setPositiveButton("→", (d, index) -> channelPage(payload.optInt("offset") + 100));
        dialog = builder.create();
        dialog.setOnDismissListener(d -> scheduleHide());
        dialog.show();
    }

    /**
     * Offset is clamped at 0, so asking for the previous page from offset 50 asks for offset 0.
     */
    private void channelPage(int offset) {
        JSONObject event = new JSONObject();
        try { event.put("type", "action"); event.put("action", "channels"); event.put("offset", Math.max(0, offset)); } catch (JSONException ignored) {}
        activity.event(event);
    }

    /**
     * Lists the audio or subtitle tracks the player reports, pre-selecting the one in use; id -1
     * is shown as Off, and a choice is applied straight to the player.
     */
    private void tracks(boolean subtitle) {
        if (player == null) return;
        MediaPlayer.TrackDescription[] found = subtitle ? player.getSpuTracks() : player.getAudioTracks();
        ArrayList<MediaPlayer.TrackDescription> choices = new ArrayList<>();
        if (found != null) Collections.addAll(choices, found);
        if (choices.isEmpty()) {
            Toast.makeText(activity, tr("Kaynak seçilebilir iz bildirmiyor.", "No selectable tracks reported."), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[choices.size()]; int selected = -1;
        for (int i = 0; i < labels.length; i += 1) { labels[i] = choices.get(i).id == -1 ? tr("Kapalı", "Off") : choices.get(i).name; if (choices.get(i).id == (subtitle ? player.getSpuTrack() : player.getAudioTrack())) selected = i; }
        handler.removeCallbacks(hide);
        dialog = new AlertDialog.Builder(activity)
            .setTitle(subtitle ? tr("Altyazı", "Subtitles") : tr("Ses dili", "Audio track"))
            .setSingleChoiceItems(labels, selected, (d, index) -> {
                if (player != null) {
                    if (subtitle) player.setSpuTrack(choices.get(index).id); else player.setAudioTrack(choices.get(index).id);
                }
                d.dismiss();
            })
            .setNegativeButton(tr("Kapat", "Close"), null).create();
        dialog.show();
    }

    /**
     * Dialog positions 0, 1 and 2 map to best fit, fit screen and fill, the same order as the
     * pictureMode mapping in begin().
     */
    private void picture() {
        if (player == null) return;
        String[] labels = new String[]{tr("Ekrana sığdır", "Fit"), tr("Yakınlaştır", "Crop"), tr("Ekranı doldur", "Fill")};
        dialog = new AlertDialog.Builder(activity).setTitle(tr("Görüntü", "Picture")).setItems(labels, (d, index) -> {
            if (player != null) player.setVideoScale(new MediaPlayer.ScaleType[]{MediaPlayer.ScaleType.SURFACE_BEST_FIT, MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, MediaPlayer.ScaleType.SURFACE_FILL}[index]);
        }).create();
        dialog.show();
    }

    /**
     * Changing the decoder rebuilds the player through begin(), resuming non-live media at the
     * last refreshed position and live streams from the start.
     */
    private void decoder() {
        dialog = new AlertDialog.Builder(activity).setTitle(tr("Kod çözücü", "Decoder")).setSingleChoiceItems(
            new String[]{tr("Otomatik / Donanım", "Automatic / Hardware"), tr("Yazılımsal", "Software")}, software ? 1 : 0,
            (d, index) -> { software = index == 1; try { begin(live ? 0 : lastTime / 1000D); } catch (Exception error) { failed(tr("Oynatıcı başlatılamadı.", "Player could not start.")); } d.dismiss(); }
        ).create();
        dialog.show();
    }

    private void toggleControls() { showControls(controls.getVisibility() != View.VISIBLE); }

    /**
     * In preview the controls are always hidden and the timer cleared. Showing them on TV moves
     * focus to the play/pause button; hiding them returns focus to the screen so key events keep
     * arriving.
     */
    private void showControls(boolean value) {
        if (!active) return;
        if (preview) {
            controls.setVisibility(View.GONE);
            handler.removeCallbacks(hide);
            return;
        }
        controls.setVisibility(value ? View.VISIBLE : View.GONE);
        if (value) { if (tv) toggle.requestFocus(); scheduleHide(); }
        else screen.requestFocus();
    }

    /**
     * Hides the controls after 6 s only when no dialog is showing, playback has started and is
     * running, and the user is not dragging; otherwise they stay until toggled.
     */
    private void scheduleHide() {
        handler.removeCallbacks(hide);
        if ((dialog == null || !dialog.isShowing()) && active && ready && player != null && player.isPlaying() && !seeking) handler.postDelayed(hide, 6000L);
    }

    /**
     * Back closes an open dialog first, and only then goes to the activity.
     */
    void back() { if (dialog != null && dialog.isShowing()) dialog.dismiss(); else activity.action("back"); }

    /**
     * Handles remote and keyboard keys in full screen, returning true when consumed; in preview
     * every key is left unhandled.
     */
    boolean key(KeyEvent event) {
        if (preview) return false;
        int code = event.getKeyCode();
        // Back is consumed on both down and up but acts only on up, so one press runs back() once.
        if (code == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) back(); return true; }
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { toggle(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY) { if (player != null) player.play(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_PAUSE) { suspend(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_STOP) { activity.action("close"); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_REWIND) { relativeSeek(-10); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) { relativeSeek(10); return true; }
        if (code == KeyEvent.KEYCODE_MENU) { showControls(true); return true; }
        // With the controls hidden, the D-pad works as shortcuts; with them shown, keys are left
        // to normal focus movement and only restart the hide timer.
        if (controls.getVisibility() != View.VISIBLE) {
            if (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) { if (live) activity.action("channels"); else showControls(true); return true; }
            // A held up or down key changes channel only on its first event; repeats show the
            // controls instead of skipping through channels.
            if (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN) { if (live && event.getRepeatCount() == 0) activity.action(code == KeyEvent.KEYCODE_DPAD_UP ? "previous" : "next"); else showControls(true); return true; }
            if (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT) { if (live) showControls(true); else relativeSeek(code == KeyEvent.KEYCODE_DPAD_LEFT ? -10 : 10); return true; }
        } else scheduleHide();
        return false;
    }

    /**
     * Builds one event with position and duration in seconds, paused and seekable flags and, when
     * known, video size; nothing is sent while inactive, and JSON errors are ignored.
     */
    private void send(String type, String text) {
        if (!active) return;
        JSONObject event = new JSONObject();
        try {
            event.put("type", type); event.put("token", token); event.put("message", text);
            if (player != null) {
                event.put("position", Math.max(0, player.getTime()) / 1000D);
                event.put("duration", Math.max(0, player.getLength()) / 1000D);
                event.put("paused", !player.isPlaying());
                event.put("seekable", player.isSeekable());
                IMedia.VideoTrack current = player.getCurrentVideoTrack();
                if (current != null) { event.put("width", current.width); event.put("height", current.height); }
            }
            activity.event(event);
        } catch (Exception ignored) {}
    }

    /**
     * Clears the listener before stopping, so the stop produces no events, then detaches the views
     * and drops the reference.
     */
    private void releasePlayer() {
        if (player == null) return;
        player.setEventListener(null); player.stop(); player.detachViews(); player.release(); player = null;
    }

    /**
     * Ends the session: cancels all timers, invalidates pending callbacks, frees the player,
     * closes any dialog, hides the screen and gives up audio focus. LibVLC is kept for the next
     * open().
     */
    void stop() {
        handler.removeCallbacks(hide); handler.removeCallbacks(tick); handler.removeCallbacks(timeout); viewGeneration += 1; active = false; ready = false; releasePlayer();
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        screen.setVisibility(View.GONE);
        session.setActive(false); audio.abandonAudioFocus(focus); activity.playbackVisible(false);
    }

    /**
     * Final teardown: after this the media session is released and open() creates a new LibVLC.
     */
    void release() { stop(); session.release(); if (lib != null) { lib.release(); lib = null; } }
}
