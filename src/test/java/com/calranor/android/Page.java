/*
 * Robolectric shadow of WebView that lets the view take the size its parent measures and set its
 * frame as a plain View does. It also records each event the app pushes to the page: it parses the
 * JSON argument of every evaluated window.onNativeEvent call into a static list that StartApp
 * prints.
 */
package com.calranor.android;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The page as the app sees it: the WebView's shadow, keeping every event the activity evaluated. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    /**
     * Prefix of a script that delivers one event; such a script is this prefix, a JSON object,
     * then one closing parenthesis.
     */
    static final String CALL = "window.onNativeEvent&&window.onNativeEvent(";
    /**
     * The list is static, so it is shared by every WebView, and nothing in this class clears it.
     */
    static final List<JSONObject> events = new ArrayList<>();

    @RealObject private WebView web;

    /** Takes the size and place its parent gives, as a WebView on a device does. */
    @Implementation protected void onMeasure(int width, int height) {
        // setMeasuredDimension is protected on View, so it is reached by reflection, with each
        // measure spec's size taken as is and its mode ignored.
        ReflectionHelpers.callInstanceMethod(View.class, web, "setMeasuredDimension",
            ClassParameter.from(int.class, View.MeasureSpec.getSize(width)), ClassParameter.from(int.class, View.MeasureSpec.getSize(height)));
    }

    @Implementation protected boolean setFrame(int left, int top, int right, int bottom) {
        // Runs View's own setFrame instead of the shadow's, so the bounds from layout are really
        // applied.
        return Shadow.directlyOn(web, View.class, "setFrame", ClassParameter.from(int.class, left), ClassParameter.from(int.class, top),
            ClassParameter.from(int.class, right), ClassParameter.from(int.class, bottom));
    }

    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Calls super first so that ShadowWebView still records the script as it does for any
        // other call.
        super.evaluateJavascript(script, callback);
        if (!script.startsWith(CALL)) return;
        // The prefix and the last character are cut, so
        // window.onNativeEvent&&window.onNativeEvent({"a":1}) yields {"a":1}; a payload that is
        // not a JSON object fails the test with the script attached.
        try { events.add(new JSONObject(script.substring(CALL.length(), script.length() - 1))); } catch (JSONException error) { throw new AssertionError(script, error); }
    }
}
