/*
 * Builds a minimal Cordova host: start makes a Robolectric activity, loads the plugin entries from
 * config.xml and wires a PluginManager to the single-thread pool and to a web view that only
 * records results. exec passes a call to PluginManager as the bridge would, then blocks until the
 * pool has run everything queued so far. start must run before putPrefs or exec, which use
 * activity and pluginManager. run works as a command-line entry, taking prefs, notType, action and
 * args from system properties.
 */
package com.welmeno.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part of a plugin call (an activity, the plugins of config.xml,
 * PluginManager.exec as the JavaScript bridge calls it) and prints what the JavaScript side gets,
 * the private prefs and the activity started. Cordova's activity and WebView don't run here.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** "STATUS message" for each result. */
    public final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Null until start.
     */
    public AppCompatActivity activity;
    /** One thread, so that exec can wait for the plugin's work. */
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    PluginManager pluginManager;

    public HostExample start() {
        // get() returns the activity without taking it through onCreate or the rest of its
        // lifecycle.
        activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        // A device always has an ANDROID_ID; Robolectric has none.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d7e4b836");
        ConfigXmlParser parser = new ConfigXmlParser();
        // The entries from the app's config.xml are what map the service name FdKingPlugin to its
        // class.
        parser.parse(activity);
        // The pool becomes the thread pool that the plugin receives from cordova, which is what
        // lets exec wait for the plugin's work.
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, pool);
        // There is no engine, so there is no real WebView; only sendPluginResult is used.
        CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // getStatus gives the ordinal, mapped back to a name such as OK or ERROR. The
                // message is JSON-encoded, so a string arrives quoted, as in OK "hello".
                String line = PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
                results.add(line);
                System.out.println("result " + callbackId + ": " + line);
            }
        };
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        return this;
    }

    /** The settings JSON, where the web layer keeps it. */
    public void putPrefs(String json) {
        // commit writes synchronously, so the plugin can read the value as soon as this returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("com.welmeno.prefs", json).commit();
    }

    public void exec(String action, String args) throws Exception {
        // The callback id comes from the number of results so far, for example FdKingPlugin0 for
        // the first call.
        pluginManager.exec("FdKingPlugin", action, "FdKingPlugin" + results.size(), args);
        // The empty task finishes only after every earlier task on the one thread, so the plugin's
        // pool work is done by then.
        pool.submit(() -> {}).get();
    }

    @Test
    public void run() throws Exception {
        start();
        // Sends android.util.Log output from the plugin to the console.
        ShadowLog.stream = System.out;
        if (System.getProperty("prefs") != null) {
            putPrefs(System.getProperty("prefs"));
        }
        if (System.getProperty("notType") != null) {
            System.out.println("getNotTypeName: \"" + FdKingPlugin.getNotTypeName(System.getProperty("notType")) + "\"");
            // With notType set, only the lookup is printed and no action runs.
            return;
        }
        // args defaults to an empty JSON array.
        exec(System.getProperty("action"), System.getProperty("args", "[]"));
        Map<String, ?> stored = activity.getSharedPreferences("com.welmeno.prefs", Context.MODE_PRIVATE).getAll();
        if (!stored.isEmpty()) {
            System.out.println("private prefs com.welmeno.prefs: " + stored);
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            // The chooser wraps the actual send intent, which is printed with its extras.
            Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started " + started.getExtras() + "\n  " + inner + " " + inner.getExtras());
        }
    }
}
