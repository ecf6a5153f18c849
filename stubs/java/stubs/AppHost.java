package stubs;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldalia.capi.MainActivity;
import com.daldalia.capi.cordova.CapiBridge;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the device around the app: the launcher that starts MainActivity, Android's main
 * thread that runs the main looper, and the web page that calls the CapiBridge plug-in. It runs
 * inside Robolectric's sandbox (AppConsole, the tests).
 */
public class AppHost {
    /** The Perl stand-in, the folder a device's installer fills from the APK's native libraries. */
    public static final File PERL_DIR = new File("stubs/perl").getAbsoluteFile();

    private ActivityController<MainActivity> controller;
    private int callbackIds;

    /** Starts the app as the launcher does: an ACTION_MAIN intent, MyApplication first. */
    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the app with the given intent, as another app or a link does. */
    public MainActivity launch(Intent intent) {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = PERL_DIR.getPath();
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller.setup();
        // The web view's part: the launch page has loaded, so Cordova's load timeout reports no error.
        WebView webView = (WebView) findEngineView(controller.get().findViewById(android.R.id.content));
        runLooper(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        client.onPageFinished(webView, webView.getUrl());
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Closes the app as the back button does: the activity finishes and is destroyed. */
    public void close() {
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    /** The plug-in instance that Cordova's PluginManager made from res/xml/config.xml. */
    public CapiBridge bridge() {
        CordovaWebViewEngine.EngineView engineView = findEngineView(controller.get().findViewById(android.R.id.content));
        return (CapiBridge) engineView.getCordovaWebView().getPluginManager().getPlugin("CapiBridge");
    }

    private static CordovaWebViewEngine.EngineView findEngineView(View view) {
        if (view instanceof CordovaWebViewEngine.EngineView) {
            return (CordovaWebViewEngine.EngineView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CordovaWebViewEngine.EngineView found = findEngineView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Calls the plug-in as Cordova's PluginManager.exec does, reporting a false return and an
     * exception to the callback the same way.
     */
    public Call exec(String action, String rawArgs, Listener listener) {
        CapiBridge bridge = bridge();
        Call call = new Call(action, "CapiBridge" + (++callbackIds), bridge.webView);
        call.listener = listener;
        try {
            boolean valid = bridge.execute(action, new JSONArray(rawArgs), call);
            if (!valid) {
                call.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            call.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        } catch (Exception e) {
            call.error(e.getMessage());
        }
        return call;
    }

    /** Calls the plug-in and runs the main looper until the app is idle again. */
    public Call call(String action, String rawArgs) {
        Call call = exec(action, rawArgs, null);
        runUntilIdle(120_000);
        return call;
    }

    /** Activities the app started since the last call, as the device would show them. */
    public List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            intents.add(intent);
        }
        return intents;
    }

    /** Runs what is posted to the main looper for a moment, as Android's main thread would. */
    public void runLooper(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the main looper until no task is queued on the bridge, no AsyncTask runs and no other
     * thread runs the app's code, for a few checks in a row, or until the time is up. (Cordova's
     * thread pool also holds its 20 second launch page timeout, so its count tells nothing.)
     */
    public boolean runUntilIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quietChecks = 0;
        while (System.currentTimeMillis() < end) {
            runLooper(20);
            boolean busy = bridge().hasTask(task -> true)
                    || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
                    || runsAppCode();
            quietChecks = busy ? 0 : quietChecks + 1;
            if (quietChecks >= 5) {
                return true;
            }
        }
        return false;
    }

    private static boolean runsAppCode() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.daldalia.capi.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static class Result {
        public final String status;
        public final boolean keep;
        public final String message;

        Result(PluginResult result) {
            status = PluginResult.Status.values()[result.getStatus()].name();
            keep = result.getKeepCallback();
            message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage();
        }
    }

    /** A callback that keeps every result the page would get, in order. */
    public static class Call extends CallbackContext {
        public final String action;
        public final List<Result> results = new ArrayList<>();
        public Listener listener;

        Call(String action, String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
            this.action = action;
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            synchronized (this) {
                if (isFinished()) {
                    return;
                }
                Result result = new Result(pluginResult);
                results.add(result);
                if (listener != null) {
                    listener.onResult(this, result);
                }
            }
            super.sendPluginResult(pluginResult);
        }

        public Result last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }
    }

    public interface Listener {
        void onResult(Call call, Result result);
    }
}
