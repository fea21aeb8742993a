package app.emc2.truechat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of Capacitor's bridge: posts plugin calls as the page's JS does, through the
 * WebView's "androidBridge" interface, and reads the window.Capacitor.fromNative answers.
 */
final class WebPage {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    /** The page whose answers idleMainLooper keeps; a new page replaces the last one. */
    private static WebPage current;

    private final WebView webView;
    private final List<JSONObject> fromNative = new ArrayList<>();
    private int lastCallbackId;

    WebPage(MainActivity activity) {
        webView = activity.getBridge().getWebView();
        current = this;
    }

    /** Starts MainActivity as the launcher does, on a device with a WebView package. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return launch(launcher);
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls a plugin method and returns the data of its answer. */
    JSONObject call(String plugin, String method, String options) throws JSONException {
        return answer(post(plugin, method, options)).optJSONObject("data");
    }

    /** Adds a listener for a plugin event; its events come back as answers to the returned id. */
    String listen(String plugin, String event) throws JSONException {
        return post(plugin, "addListener", new JSONObject().put("eventName", event).toString());
    }

    String post(String plugin, String method, String options) throws JSONException {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", new JSONObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** Waits up to 5 s for the first answer to callbackId. */
    JSONObject answer(String callbackId) {
        long end = System.nanoTime() + 5_000_000_000L;
        while (true) {
            idleMainLooper();
            for (JSONObject o : fromNative) {
                if (callbackId.equals(o.optString("callbackId"))) return o;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("no answer to callback " + callbackId + " in " + fromNative);
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Runs the main looper's due tasks one at a time, keeping each answer that they evaluate in the
     * current page. Device runs the main looper through here too.
     */
    static void idleMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            ShadowWebView shadow = current == null ? null : shadowOf(current.webView);
            String before = shadow == null ? null : shadow.getLastEvaluatedJavascript();
            looper.runOneTask();
            String script = shadow == null ? null : shadow.getLastEvaluatedJavascript();
            if (script != null && script != before && script.startsWith(FROM_NATIVE)) {
                try {
                    current.fromNative.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
                } catch (JSONException e) {
                    throw new AssertionError(script, e);
                }
            }
        }
    }
}
