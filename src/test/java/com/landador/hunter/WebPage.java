package com.landador.hunter;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays, under Robolectric, what a device does for the app (a WebView package, the startup
 * provider, an online network) and what the app's web page does: it posts plugin calls through
 * Capacitor's androidBridge interface and reads the messages that the native side sends back.
 */
public class WebPage {

    /** Keeps every script the native side evaluates in the WebView: its messages to the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<MainActivity> controller;
    private final MessageHandler bridge;
    private int callbacks;

    /** What the device has before the app starts: a WebView, WorkManager and an online network. */
    public static void prepareDevice() throws ReflectiveOperationException {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.0";
        ShadowWebView.setCurrentWebViewPackage(webView);

        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        // One JVM runs many Robolectric applications: each starts with no WorkManager yet.
        for (Field instance : new Field[] {AppInitializer.class.getDeclaredField("sInstance"),
                WorkManagerImpl.class.getDeclaredField("sDefaultInstance"),
                WorkManagerImpl.class.getDeclaredField("sDelegatedInstance")}) {
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Robolectric.setupContentProvider(InitializationProvider.class, "com.landador.hunter.androidx-startup");
        RecordingWebView.scripts.clear();
    }

    /** Starts MainActivity as the launcher does. */
    public WebPage() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = controller.get().getBridge().getWebView();
        bridge = (MessageHandler) ((ShadowWebView) shadowOf(webView)).getJavascriptInterface("androidBridge");
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Posts a BackgroundJob call as the page's Capacitor runtime does; returns its callback id. */
    public String call(String methodName, JSONObject options) throws JSONException {
        String callbackId = "page" + (++callbacks);
        bridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", "BackgroundJob")
                .put("methodName", methodName)
                .put("options", options).toString());
        return callbackId;
    }

    public String listen(String eventName) throws JSONException {
        return call("addListener", new JSONObject().put("eventName", eventName));
    }

    /** The messages sent to the page so far, for one callback id (null: all of them). */
    public List<JSONObject> messages(String callbackId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (String script : RecordingWebView.scripts) {
            String json = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
            JSONObject message = new JSONObject(json);
            if (callbackId == null || callbackId.equals(message.optString("callbackId"))) {
                found.add(message);
            }
        }
        return found;
    }

    /** Waits for the result of a call: the first message that carries its callback id. */
    public JSONObject result(String callbackId, long timeoutMillis) throws Exception {
        if (!waitFor(() -> {
            try {
                return !messages(callbackId).isEmpty();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }, timeoutMillis)) {
            return null;
        }
        return messages(callbackId).get(0);
    }

    /** Runs the main looper, as the device does, until the condition holds or time runs out. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
