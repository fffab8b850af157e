/*
 * Drives NativePlayer through the activity as the page and the user would: bridge opens and
 * commands, on-screen buttons found by their label, remote keys, MediaSession callbacks, dialogs
 * and audio focus. Each test starts a fresh App, which resets what the MediaPlayer class reports,
 * then reads the JSON events the page received and the state of MediaPlayer.latest. Time moves
 * through Robolectric's main looper, so idleFor stands for seconds of playback and timers. A local
 * HttpServer gives live opens a source whose HTTP status a test can change while it runs.
 */
package com.calranor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class NativePlayerTest {
    /**
     * The text or content description of a control whose parent is the player's screen view, which
     * screen() uses to find that view.
     */
    private static final String TAP = "Tam ekran / Oynatma kontrolleri";
    private HttpServer server;
    /**
     * volatile because the server's handler thread reads it while the test thread changes it, as
     * liveReconnectsTwiceThenFails does.
     */
    private volatile int status = 200;
    private String stream;

    /** A live source on this machine that answers with the status the test gives it. */
    @Before public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the current status with no body.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(status, -1); exchange.close(); });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After public void close() { server.stop(0); }

    /** A minute-long seekable demo recording, opened and playing. */
    private static App recording(App app, String more) {
        // Passing an existing app opens a second item on the same activity, which several tests
        // use to switch from live to recording.
        if (app == null) app = App.start();
        // 60000 ms length and seekable are set before the open, so the player sees a one-minute
        // seekable source.
        MediaPlayer.length = 60000;
        MediaPlayer.seekable = true;
        return app.open("{\"token\":\"a\",\"url\":\"assets/test-video.mp4\",\"demo\":true" + more + "}");
    }

    private App live(App app, String more) {
        if (app == null) app = App.start();
        // The count is taken first so the wait is for a new playing event, not one left by an
        // earlier open.
        int played = App.events("playing").size();
        app.bridge.open("{\"token\":\"a\",\"live\":true,\"url\":\"" + stream + "\"" + more + "}");
        // A live open reaches the local server off the main thread, so a single settle is not
        // enough and the test awaits the event.
        App.await("playing", played + 1);
        return app;
    }

    /** A command from the page, with the token of the open. */
    private static void command(App app, String command, String more) { app.control("{\"token\":\"a\",\"command\":\"" + command + "\"" + more + "}"); }

    private static void key(App app, int code) {
        // Both down and up are sent, as a real key press does, before the main looper is run.
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        App.settle();
    }

    private static void click(App app, String text) { app.view(text).performClick(); App.settle(); }

    private static String lastAction() { List<String> actions = App.actions(); return actions.get(actions.size() - 1); }

    /**
     * The target is read from the last action event, in seconds, rather than from the player.
     */
    private static double seekTarget() { return App.last("action").optDouble("seconds"); }

    private static MediaPlayer player() { return MediaPlayer.latest; }

    private static View screen(App app) { return (View) app.view(TAP).getParent(); }

    private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field by reflection; getDeclaredField only looks at the owner's own
        // class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test public void opensAndPlaysRecordingsAndLiveStreams() {
        App app = recording(null, ",\"name\":\"Film\",\"offset\":12");
        assertEquals(View.VISIBLE, screen(app).getVisibility());
        assertEquals(View.VISIBLE, app.view("Film").getVisibility());
        assertEquals(View.GONE, app.view("− Kanal").getVisibility());
        // The offset of 12 s is passed to the media as a start-time option.
        assertTrue(player().media.options.contains(":start-time=12.0"));
        assertEquals("a", App.last("playing").optString("token"));
        App.idleFor(2500);
        // After 2.5 s of looper time the last time event reports about 14 s, and the duration
        // comes from the 60000 ms length.
        assertEquals(14, App.last("time").optDouble("position"), 0.1);
        assertEquals(60, App.last("time").optDouble("duration"), 0);
        live(app, ",\"name\":\"Kanal 1\",\"offset\":12");
        assertEquals(View.VISIBLE, app.view("Kanal 1").getVisibility());
        // The channel step button shows only for live items, and the timeline is hidden for them.
        assertEquals(View.VISIBLE, app.view("− Kanal").getVisibility());
        assertEquals(View.GONE, app.view("Video zaman çizelgesi").getVisibility());
        // A live open ignores the offset, so no start-time option is set.
        assertFalse(player().media.options.toString().contains(":start-time"));
    }

    @Test public void controlsPlayPauseSeekAndStop() {
        App app = recording(null, "");
        click(app, "Duraklat");
        assertTrue(App.last("paused") != null && !player().isPlaying());
        command(app, "play", "");
        assertTrue(player().isPlaying());
        command(app, "pause", "");
        assertFalse(player().isPlaying());
        command(app, "toggle", "");
        assertTrue(player().isPlaying());
        // Playing for 3 s puts the position near 3, so +10 gives a seek target of 13.
        App.idleFor(3000);
        click(app, "+10 sn");
        assertEquals("seek", lastAction());
        assertEquals(13, seekTarget(), 0.1);
        click(app, "−10 sn");
        // The step back is applied to the playing position, still below 10 s, and the target stops
        // at 0 instead of going negative.
        assertEquals(0, seekTarget(), 0);
        SeekBar bar = app.view("Video zaman çizelgesi");
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        // The test expects progress 2500 on the timeline to become a 15 s target on this 60 s
        // clip.
        bar.setProgress(2500);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(15, seekTarget(), 0);
        command(app, "seek", ",\"seconds\":90");
        // A seek past the end is held 100 ms short of it: 90 s asks for 90000 ms, but 60000 − 100
        // = 59900.
        assertEquals(59900, player().getTime());
        // A command with another token is ignored, so the screen stays up.
        app.control("{\"token\":\"b\",\"command\":\"stop\"}");
        assertEquals(View.VISIBLE, screen(app).getVisibility());
        command(app, "stop", "");
        assertEquals(View.GONE, screen(app).getVisibility());
        // A stop with the right token hides the screen and releases the player.
        assertTrue(player().released);
    }

    @Test public void remoteAndMediaKeys() {
        App app = live(null, "");
        // 7 s without input hides the controls, which the checks below rely on.
        App.idleFor(7000);
        key(app, KeyEvent.KEYCODE_DPAD_UP);
        key(app, KeyEvent.KEYCODE_DPAD_DOWN);
        key(app, KeyEvent.KEYCODE_DPAD_CENTER);
        key(app, KeyEvent.KEYCODE_MEDIA_STOP);
        key(app, KeyEvent.KEYCODE_BACK);
        // On a live item up and down step channels, center opens the list, and stop and back each
        // send their action.
        assertEquals(List.of("previous", "next", "channels", "close", "back"), App.actions());
        View controls = (View) app.view("Video zaman çizelgesi").getParent();
        assertEquals(View.GONE, controls.getVisibility());
        key(app, KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, controls.getVisibility());
        recording(app, "");
        // The player position reaches 20 s, so left gives 20 − 10 = 10.
        App.idleFor(20000);
        key(app, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(10, seekTarget(), 0.1);
        App.idleFor(7000);
        // The seek above only went to the page as an action, so the position kept running to 27 s
        // and right gives 27 + 10 = 37.
        key(app, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(37, seekTarget(), 0.1);
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        key(app, KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().isPlaying());
    }

    @Test public void systemMediaControls() throws Exception {
        App app = recording(null, "");
        // The system hands media buttons and transport controls to the session's callback.
        MediaSession.Callback controls = (MediaSession.Callback) field(field(field(field(app.activity, "player"), "session"), "mCallback"), "mCallback");
        controls.onPause();
        App.settle();
        assertFalse(player().isPlaying());
        controls.onPlay();
        App.settle();
        assertTrue(player().isPlaying());
        // The session gives milliseconds, so 5000 becomes a 5 s seek target.
        controls.onSeekTo(5000);
        App.settle();
        assertEquals(5, seekTarget(), 0);
        controls.onSkipToPrevious();
        controls.onSkipToNext();
        controls.onStop();
        App.settle();
        // For a recording, skip-previous becomes a seek and skip-next becomes nextEpisode; stop
        // sends close.
        assertEquals(List.of("seek", "seek", "nextEpisode", "close"), App.actions());
        live(app, "");
        controls.onSkipToPrevious();
        controls.onSkipToNext();
        App.settle();
        // The first four actions came from the recording, so the live skips are the fifth and
        // sixth.
        assertEquals(List.of("previous", "next"), App.actions().subList(4, 6));
    }

    @Test public void channelListWithPages() {
        App app = live(null, "");
        // The page sends one page of a channel list: 250 in all, rows starting at index 100.
        app.control("{\"token\":\"a\",\"command\":\"channels\",\"total\":250,\"selected\":1,\"offset\":100,\"hasPrevious\":true,\"hasNext\":true,"
            + "\"rows\":[{\"name\":\"Bir\",\"index\":100},{\"name\":\"İki\",\"index\":101}]}");
        // The total goes into the dialog title, and each row's name becomes an item.
        assertEquals("Kanallar · 250", shadowOf(dialog()).getTitle().toString());
        assertArrayEquals(new CharSequence[]{"Bir", "İki"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        // Tapping the second row sends that row's own index, 101, not its position in the list.
        assertEquals(101, App.last("action").optInt("index"));
        assertEquals("channel", lastAction());
        command(app, "channels", ",\"offset\":100,\"hasPrevious\":true,\"hasNext\":true,\"rows\":[]");
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        App.settle();
        // The neutral button asks for the page before offset 100, which is 0; the -1 default makes
        // a missing offset fail rather than pass as 0.
        assertEquals(0, App.last("action").optInt("offset", -1));
        command(app, "channels", ",\"offset\":100,\"hasPrevious\":true,\"hasNext\":true,\"rows\":[]");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        // The positive button asks for the page after offset 100, which is 200.
        assertEquals(200, App.last("action").optInt("offset"));
        assertEquals("channels", lastAction());
    }

    @Test public void audioAndSubtitleTracks() {
        App app = App.start();
        MediaPlayer.audioTracks = new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(1, "Türkçe"), new MediaPlayer.TrackDescription(2, "English")};
        MediaPlayer.spuTracks = new MediaPlayer.TrackDescription[]{new MediaPlayer.TrackDescription(-1, "Disable"), new MediaPlayer.TrackDescription(3, "Türkçe")};
        // Opened without settling, so the subtitle command below is the first thing the main
        // looper runs.
        app.bridge.open("{\"token\":\"a\",\"url\":\"assets/test-video.mp4\",\"demo\":true,\"audioLanguage\":\"en\"}");
        command(app, "subtitle", ",\"id\":3");
        // The subtitle command sent right after the open leaves the track at -1.
        assertEquals(-1, player().getSpuTrack());
        assertTrue(player().media.options.contains(":audio-language=en"));
        assertFalse(player().media.options.toString().contains(":sub-language"));
        click(app, "Ses");
        assertArrayEquals(new CharSequence[]{"Türkçe", "English"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(2, player().getAudioTrack());
        click(app, "Altyazı");
        // The decoder's Disable entry is listed under the player's own label.
        assertArrayEquals(new CharSequence[]{"Kapalı", "Türkçe"}, shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(3, player().getSpuTrack());
        command(app, "audio", ",\"id\":1");
        assertEquals(1, player().getAudioTrack());
        recording(app, ",\"subtitleLanguage\":\"tr\"");
        assertTrue(player().media.options.contains(":sub-language=tr"));
        MediaPlayer.audioTracks = new MediaPlayer.TrackDescription[0];
        click(app, "Ses");
        // With no audio tracks reported, the Ses button shows a toast instead of a dialog.
        assertEquals("Kaynak seçilebilir iz bildirmiyor.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void pictureMode() {
        App app = recording(null, ",\"pictureMode\":\"fill\"");
        // The open's pictureMode fill selects SURFACE_FILL on the player.
        assertEquals(MediaPlayer.ScaleType.SURFACE_FILL, player().scale);
        click(app, "Görüntü");
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, player().scale);
    }

    @Test public void decoderSwitchRestartsAtTheLastPosition() {
        App app = recording(null, "");
        // Hardware decoding is on for a new open.
        assertTrue(player().media.hardwareDecoding);
        App.idleFor(5000);
        click(app, "Kod çözücü");
        shadowOf(dialog()).clickOnItem(1);
        App.settle();
        assertFalse(player().media.hardwareDecoding);
        // After about 5 s the decoder switch reopens the media with a start-time near the last
        // position, between 4 and 6 s.
        assertTrue(player().media.options.toString().matches(".*:start-time=[45]\\.\\d+.*"));
        assertTrue(player().isPlaying());
    }

    @Test public void livePreviewFollowsThePageAndTapsGoFullscreen() {
        App app = App.start();
        // The bounds are in page coordinates, and the viewport is given as the WebView's own size.
        String bounds = "\"left\":10,\"top\":20,\"width\":100,\"height\":60,\"viewportWidth\":" + app.activity.webWidth() + ",\"viewportHeight\":" + app.activity.webHeight();
        live(app, ",\"preview\":true,\"bounds\":{" + bounds + "}");
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) screen(app).getLayoutParams();
        // The screen's margins and size must equal what PreviewGeometry.fit computes for the same
        // rectangle.
        assertArrayEquals(PreviewGeometry.fit(app.activity.webWidth(), app.activity.webHeight(), app.activity.webWidth(), app.activity.webHeight(), 10, 20, 100, 60),
            new int[]{placed.leftMargin, placed.topMargin, placed.width, placed.height});
        assertEquals(View.VISIBLE, screen(app).getVisibility());
        click(app, TAP);
        // A tap on a preview asks the page for fullscreen instead of toggling the controls.
        assertEquals("fullscreen", lastAction());
        command(app, "presentation", ",\"preview\":true,\"bounds\":{\"hidden\":true}");
        // Hidden bounds make the preview invisible but keep it laid out.
        assertEquals(View.INVISIBLE, screen(app).getVisibility());
        command(app, "presentation", ",\"preview\":false");
        // Leaving preview sets the width back to MATCH_PARENT, which is -1.
        assertEquals(-1, screen(app).getLayoutParams().width);
        assertEquals(View.VISIBLE, screen(app).getVisibility());
        recording(app, ",\"preview\":true,\"bounds\":{" + bounds + "}");
        // A recording opened with preview still fills the screen.
        assertEquals(-1, screen(app).getLayoutParams().width);
    }

    @Test public void failuresAreShownAndSent() throws Exception {
        App app = App.start().open("{\"token\":\"a\",\"url\":\"ftp://example.org/a.mp4\"}");
        // An ftp URL fails at once, and the error message is shown in a view.
        assertEquals(View.VISIBLE, app.view(App.last("error").optString("message")).getVisibility());
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket accepts connections but never answers, so the live start can only time
            // out.
            app.open("{\"token\":\"a\",\"live\":true,\"url\":\"http://127.0.0.1:" + silent.getLocalPort() + "/\"}");
            App.idleFor(34000);
            // After 34 s only the ftp error exists; the timeout comes within the next second.
            assertEquals(1, App.events("error").size());
            App.idleFor(1000);
            assertEquals("Yayın zamanında başlayamadı. Bağlantıyı kontrol edip yeniden dene.", App.last("error").optString("message"));
        }
    }

    @Test public void liveReconnectsTwiceThenFails() {
        App app = App.start();
        // A 1000 ms length is reported for the live source.
        MediaPlayer.length = 1000;
        live(app, "");
        status = 503;
        App.idleFor(1100);
        // After 1.1 s of failing replies the first of two reconnect attempts is shown.
        assertTrue(app.view("Yayına yeniden bağlanılıyor… 1/2") != null);
        App.idleFor(1800);
        App.settle();
        assertTrue(app.view("Yayına yeniden bağlanılıyor… 2/2") != null);
        App.idleFor(3400);
        App.settle();
        // About 6.3 s after the failures began no error has been sent yet.
        assertNull(App.last("error"));
        App.idleFor(300);
        App.settle();
        // The error arrives only after the second attempt has also failed.
        assertTrue(App.last("error").optString("message").startsWith("Yayın açılamadı."));
    }

    @Test public void englishOrTurkishLabels() {
        App app = recording(null, ",\"locale\":\"en-US\"");
        assertEquals(View.VISIBLE, app.view("Pause").getVisibility());
        // With en-US every label switches, and no Turkish label is left on screen.
        assertTrue(app.view("Catch-up / EPG") != null && app.view("Duraklat") == null);
        recording(app, ",\"locale\":\"tr-TR\"");
        assertTrue(app.view("Duraklat") != null && app.view("Pause") == null);
    }

    @Test public void demoClipsComeFromTheAssetsOnce() throws Exception {
        App app = App.start();
        File cached = new File(app.activity.getCacheDir(), "test-4k-hevc-multi.mkv");
        app.open("{\"token\":\"a\",\"url\":\"assets/test-4k-hevc-multi.mkv\",\"demo\":true}");
        // A demo clip is copied into the cache directory whole before it plays.
        assertEquals(new File("src/main/assets/www/assets/test-4k-hevc-multi.mkv").length(), cached.length());
        Files.writeString(cached.toPath(), "kept");
        app.open("{\"token\":\"a\",\"url\":\"assets/test-4k-hevc-multi.mkv\",\"demo\":true}");
        // A file already in the cache is used as it is, not copied again.
        assertEquals("kept", Files.readString(cached.toPath()));
        assertEquals(2, App.events("playing").size());
        app.open("{\"token\":\"a\",\"url\":\"assets/index.html\",\"demo\":true}");
        // The open of index.html creates no cache file and gives the one error counted below.
        assertFalse(new File(app.activity.getCacheDir(), "index.html").exists());
        assertEquals(1, App.events("error").size());
    }

    /** An asset stream that breaks off after its first 32 KB, as a copy does when storage fills. */
    @Implements(AssetManager.AssetInputStream.class)
    public static class BrokenAsset {
        /**
         * Set by the first read, so each later read on the same stream fails.
         */
        private boolean read;
        @Implementation protected int read(byte[] buffer) throws IOException {
            if (read) throw new IOException("No space left on device");
            read = true;
            // The first read claims a full buffer without filling it, so a partial copy exists
            // when the next read fails.
            return buffer.length;
        }
    }

    @Config(shadows = BrokenAsset.class)
    @Test public void aDemoClipCopiedPartlyIsNotKept() {
        App app = App.start();
        app.open("{\"token\":\"a\",\"url\":\"assets/test-video.mp4\",\"demo\":true}");
        // The partly written file is removed and the open ends in an error.
        assertFalse(new File(app.activity.getCacheDir(), "test-video.mp4").exists());
        assertEquals(1, App.events("error").size());
    }

    @Test public void audioFocusPausesAndDucks() {
        App app = recording(null, "");
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duckable loss lowers the volume to 25, and regaining focus restores 100.
        assertEquals(25, player().volume);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(100, player().volume);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A full loss pauses playback.
        assertFalse(player().isPlaying());
    }

    @Test public void rotateFlipsThePhone() {
        App app = recording(null, "");
        click(app, "⤢");
        // The rotate button asks for a sensor-driven landscape orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.activity.getRequestedOrientation());
    }

    @Config(qualifiers = "television")
    @Test public void rotateIsHiddenOnTv() {
        // The television qualifier makes the activity count as TV, and the rotate button is then
        // gone.
        assertEquals(View.GONE, recording(null, "").view("⤢").getVisibility());
    }

    @Test public void buttonsSendTheirActions() {
        App app = live(null, "");
        for (String button : new String[]{"Geri", "− Kanal", "+ Kanal", "Kanallar", "☆ Favori", "Arşiv / EPG", "Yeniden aç"}) click(app, button);
        // Each button sends its own action, in the order clicked.
        assertEquals(List.of("back", "previous", "next", "channels", "favorite", "archive", "retry"), App.actions());
        // nextEpisode is hidden for live items.
        assertEquals(View.GONE, app.view("Sonraki bölüm").getVisibility());
        recording(app, ",\"nextEpisode\":true");
        // A recording hides the favourite button, and nextEpisode shows when the open asks for it.
        assertEquals(View.GONE, app.view("☆ Favori").getVisibility());
        click(app, "Sonraki bölüm");
        assertEquals("nextEpisode", lastAction());
    }
}
