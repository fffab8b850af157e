/*
 * Hosts a full-window WebView whose page is served from the bundled www assets, and bridges that
 * page to a NativePlayer placed in the same FrameLayout. Requests to NetworkPolicy.LOCAL_HOST are
 * answered by the WebViewClient from assets. The page calls in through the Native interface: open
 * and control run on the main thread, and request runs a GET on a new thread. Results and player
 * actions go back as JSON passed to window.onNativeEvent through evaluateJavascript. Key, back,
 * stop and destroy events reach the player, which onCreate builds only after the content view is
 * set.
 */
package com.calranor.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Both fields are set in onCreate, so player is null until then; dispatchKeyEvent checks for
     * that, but onBackPressed, onStop and onDestroy rely on onCreate having run.
     */
    private WebView web;
    private NativePlayer player;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Any other host gets null, which lets the WebView load it itself; the test checks
                // this with an example.org URL.
                if (!NetworkPolicy.LOCAL_HOST.equalsIgnoreCase(url.getHost())) return null;
                // The path keeps its leading slash, so /assets/test-video.mp4 opens the asset
                // www/assets/test-video.mp4.
                String path = url.getPath() == null ? "" : url.getPath();
                // The type is looked up from the file extension; an unknown or missing extension
                // falls back to application/octet-stream.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
                try {
                    // No encoding is given because assets may be binary; the WebView reads and
                    // closes the opened stream.
                    return new WebResourceResponse(type == null ? "application/octet-stream" : type, null, getAssets().open("www" + path));
                } catch (IOException missing) {
                    // A missing asset is answered with a 404 and no body rather than left to the
                    // network.
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null);
                }
            }
        });
        // The page reaches these methods as window.Native; only the @JavascriptInterface methods
        // are callable from script.
        web.addJavascriptInterface(new Native(), "Native");
        root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Either a leanback feature or a television UI mode counts as TV; the player uses this,
        // for example to hide the rotate button.
        boolean tv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            || (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        // Created after setContentView so the player can add its own views to the attached root.
        player = new NativePlayer(this, root, tv);
        // Goes through the interceptor above, so index.html comes from the www assets.
        web.loadUrl(NetworkPolicy.ORIGIN + "/index.html");
    }

    /** The page's bridge: every call is handed to the main thread, requests run on their own. */
    public final class Native {
        @JavascriptInterface public void open(String json) {
            // Bridge calls arrive off the main thread, so player work is posted to it; JSON that
            // fails to parse is dropped without any event.
            runOnUiThread(() -> { try { player.open(new JSONObject(json)); } catch (JSONException ignored) {} });
        }

        @JavascriptInterface public void control(String json) {
            runOnUiThread(() -> { try { player.control(new JSONObject(json)); } catch (JSONException ignored) {} });
        }

        @JavascriptInterface public void request(String json) {
            // One thread per request, so responses can reach the page in any order; the page
            // matches them by id.
            new Thread(() -> fetch(json)).start();
        }
    }

    /**
     * A GET of {id, url, headers}, each redirect followed by hand so that every target passes
     * NetworkPolicy, and credentials are dropped once the request leaves the first origin.
     */
    private void fetch(String json) {
        // An answer is always sent, even on failure, so the page can settle every request it made.
        JSONObject answer = new JSONObject();
        try {
            answer.put("type", "response");
            JSONObject input = new JSONObject(json);
            // opt keeps the id's JSON type; a missing id gives null, and org.json's put with null
            // leaves the key out.
            answer.put("id", input.opt("id"));
            Map<String, String> headers = new LinkedHashMap<>();
            JSONObject given = input.optJSONObject("headers");
            // Non-string header values are turned into their string form by optString.
            if (given != null) for (Iterator<String> keys = given.keys(); keys.hasNext();) {
                String key = keys.next();
                headers.put(key, given.optString(key));
            }
            URI first = NetworkPolicy.httpUri(input.optString("url")), current = first;
            for (int redirects = 0; ; redirects += 1) {
                HttpURLConnection connection = (HttpURLConnection) current.toURL().openConnection();
                // Redirects are followed by hand so each Location goes through NetworkPolicy
                // before it is connected to.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // The flag is true once current is on another origin; the test shows Authorization
                // kept for /same to /echo and dropped when /other sends it to another port.
                for (Map.Entry<String, String> header : NetworkPolicy.safeHeaders(headers, !NetworkPolicy.sameOrigin(first, current)).entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // A 3xx response with no Location is returned to the page as a final response.
                if (status >= 300 && status < 400 && location != null) {
                    connection.disconnect();
                    // redirects counts hops already followed: requests with redirects 0 to 4 may
                    // be followed, so five redirects are allowed and the sixth 3xx throws.
                    if (redirects == 5) throw new IOException("TOO_MANY_REDIRECTS");
                    current = NetworkPolicy.httpUri(current.resolve(location).toString());
                    continue;
                }
                // getErrorStream can return null when there is no body, which becomes an empty
                // string below.
                InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                // url is the URI after all redirects, not the one the page sent.
                answer.put("status", status).put("url", current.toString()).put("body", body == null ? "" : read(body));
                connection.disconnect();
                break;
            }
        } catch (Exception error) {
            // Some exceptions have no message, so toString at least gives their class name.
            try { answer.put("error", error.getMessage() == null ? error.toString() : error.getMessage()); } catch (JSONException ignored) {}
        }
        event(answer);
    }

    /**
     * Reads the whole body into memory before decoding it as UTF-8; try-with-resources closes the
     * stream even when a read fails.
     */
    private static String read(InputStream input) throws IOException {
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];
            int count;
            while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    void event(JSONObject event) {
        // Serialized on the calling thread, which may be a request thread; only the script call is
        // posted to the main thread.
        String json = event.toString();
        // The && guard means nothing is thrown if the page has not defined onNativeEvent yet.
        runOnUiThread(() -> eval("window.onNativeEvent&&window.onNativeEvent(" + json + ")"));
    }

    void action(String name) {
        JSONObject event = new JSONObject();
        try { event.put("type", "action").put("action", name); } catch (JSONException ignored) {}
        event(event);
    }

    void eval(String script) { web.evaluateJavascript(script, null); }

    /** Keeps the screen on while playing; while fullscreen the page takes no focus or keys. */
    void playbackVisible(boolean active, boolean preview) {
        if (active) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The page keeps focus when nothing plays or the player is only a preview; in fullscreen
        // it loses focus so keys come to the activity and the player.
        boolean page = !active || preview;
        web.setFocusable(page);
        web.setFocusableInTouchMode(page);
        if (!page) web.clearFocus();
    }

    void playbackVisible(boolean active) { playbackVisible(active, false); }

    /**
     * Both sizes are in pixels and read 0 before the WebView has been laid out.
     */
    int webWidth() { return web.getWidth(); }

    int webHeight() { return web.getHeight(); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The player sees keys first only while visible; a key it does not handle falls through to
        // the normal dispatch.
        if (player != null && player.visible() && player.key(event)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override public void onBackPressed() {
        // While the player is active, back is handed to it instead of finishing the activity.
        if (player.active()) player.back();
        else super.onBackPressed();
    }

    @Override protected void onStop() {
        super.onStop();
        // Called every time the activity stops, after the platform's own handling.
        player.suspend();
    }

    @Override protected void onDestroy() {
        // The player is released before the activity is torn down.
        player.release();
        super.onDestroy();
    }
}
