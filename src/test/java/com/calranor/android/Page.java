package com.calranor.android;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page as the app sees it: the WebView's shadow, keeping every event the activity evaluated. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    static final String CALL = "window.onNativeEvent&&window.onNativeEvent(";
    static final List<JSONObject> events = new ArrayList<>();

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (!script.startsWith(CALL)) return;
        try { events.add(new JSONObject(script.substring(CALL.length(), script.length() - 1))); } catch (JSONException error) { throw new AssertionError(script, error); }
    }
}
