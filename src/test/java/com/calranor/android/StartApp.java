package com.calranor.android;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.videolan.libvlc.MediaPlayer;

/**
 * Starts the app under Robolectric, opens -Durl (by default the bundled demo clip) through the
 * activity's Native object as the page does, runs it for a few seconds and prints every event
 * the activity sent to the page. Run with: mvn test -Dtest=StartApp [-Durl=https://...]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartApp {
    @Test public void start() throws Exception {
        App app = App.start();
        String url = System.getProperty("url", "");
        boolean demo = url.isEmpty();
        // The stand-in cannot decode: it is told the demo clip's length, which a decoder would read.
        if (demo) { MediaPlayer.length = 2000; MediaPlayer.seekable = true; }
        app.open(new JSONObject().put("token", "start").put("name", demo ? "Demo" : url)
            .put("url", demo ? "assets/test-video.mp4" : url).put("demo", demo).toString());
        for (int step = 0; step < 40; step += 1) { App.settle(); App.idleFor(100); }
        for (JSONObject event : Page.events) System.out.println(event);
    }
}
