/*
 * Runs MainActivity under Robolectric and checks two of its paths: how its WebViewClient serves
 * the page's assets, and how the request bridge follows redirects and carries credentials. Two
 * HttpServer instances on free local ports act as the first origin and a second origin, and each
 * reply echoes the Authorization header the server received.
 */
package com.calranor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {
    @Test public void startLoadsThePageAndServesItsAssets() throws Exception {
        App app = App.start();
        // Before any interception, the page URL is built from NetworkPolicy.ORIGIN.
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(app.web).getLastLoadedUrl());
        WebResourceResponse clip = shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, request("https://appassets.androidplatform.net/assets/test-video.mp4"));
        assertEquals("video/mp4", clip.getMimeType());
        // The byte count is compared with the file in the source tree, so the test expects to run
        // from the module directory.
        assertEquals(new File("src/main/assets/www/assets/test-video.mp4").length(), clip.getData().readAllBytes().length);
        assertEquals(404, shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, request("https://appassets.androidplatform.net/missing.js")).getStatusCode());
        // A null response means the WebView would load the URL itself.
        assertEquals(null, shadowOf(app.web).getWebViewClient().shouldInterceptRequest(app.web, request("https://example.org/index.html")));
    }

    @Test public void requestKeepsCredentialsWithinTheFirstOriginOnly() throws Exception {
        // other is made first because the first server's /other redirect needs its port.
        HttpServer other = server(null);
        HttpServer first = server(other);
        try {
            App app = App.start();
            String base = "http://127.0.0.1:" + first.getAddress().getPort();
            // request returns at once and fetch runs on its own thread, so the answer is awaited
            // as a page event.
            app.bridge.request("{\"id\":1,\"url\":\"" + base + "/same\",\"headers\":{\"Authorization\":\"Bearer key\"}}");
            JSONObject same = App.await("response", 1);
            assertEquals(1, same.optInt("id"));
            assertEquals(200, same.optInt("status"));
            // The reported url is where /same was redirected, not the requested path.
            assertEquals(base + "/echo", same.optString("url"));
            assertEquals("Bearer key", same.optString("body"));
            app.bridge.request("{\"id\":2,\"url\":\"" + base + "/other\",\"headers\":{\"Authorization\":\"Bearer key\"}}");
            // The redirect changes the port, so the origin changes and Authorization is dropped,
            // leaving the echo as none.
            assertEquals("none", App.await("response", 2).optString("body"));
            app.bridge.request("{\"id\":3,\"url\":\"" + base + "/loop\"}");
            // /loop keeps redirecting to itself until the limit in fetch is reached.
            assertEquals("TOO_MANY_REDIRECTS", App.await("response", 3).optString("error"));
            app.bridge.request("{\"id\":4,\"url\":\"file:///etc/passwd\"}");
            // A non-http scheme is rejected before any connection is opened.
            assertEquals("INVALID_URL", App.await("response", 4).optString("error"));
        } finally {
            first.stop(0);
            other.stop(0);
        }
    }

    /** /echo answers the Authorization header; /same and /other redirect to an /echo, /loop to itself. */
    static HttpServer server(HttpServer other) throws Exception {
        // Port 0 lets the system choose a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!path.equals("/echo")) {
                // /other points at the other server, /same at a relative /echo, and any other path
                // at itself.
                exchange.getResponseHeaders().add("Location", path.equals("/other") ? "http://127.0.0.1:" + other.getAddress().getPort() + "/echo" : path.equals("/same") ? "/echo" : path);
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else {
                byte[] body = (auth == null ? "none" : auth).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Only getUrl matters to the interceptor; the other members just satisfy the interface.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
