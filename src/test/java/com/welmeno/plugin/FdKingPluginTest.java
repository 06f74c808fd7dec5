/*
 * Drives FdKingPlugin's actions through HostExample's PluginManager and checks what reaches the
 * JavaScript side, the private preferences, the started activity and a local HTTP endpoint. JUnit
 * makes a new instance for every test, so each one gets a fresh host, an empty posts list and a
 * server that setUp binds and tearDown stops. Because exec waits for the host's single pool
 * thread, results and posts can be asserted right after it returns.
 */
package com.welmeno.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FdKingPluginTest {

    /**
     * The %s sets notify. Both zh and ms are selected, and the exec_reg test expects "zh", the
     * first selected entry.
     */
    private static final String PREFS = "{\"notificationSettings\":{\"notify\":%s,\"number\":true,\"finish\":false},"
            + "\"languageList\":[{\"code\":\"en\",\"selected\":false},{\"code\":\"zh\",\"selected\":true},{\"code\":\"ms\",\"selected\":true}]}";

    private final HostExample host = new HostExample();
    /** The deviceid field of each POST that reached reg_add's address. */
    private final List<String> posts = new ArrayList<>();
    /**
     * Bound to the fixed port 18080, so the tests can't run while another process, such as
     * stubs/RegServer.java, holds that port.
     */
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host.start();
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/register", exchange -> {
            // substring(9) drops the 9 characters of "deviceid=", which assumes deviceid is the
            // first form field; the rest is URL-decoded back to the "|"-joined Base64 fields.
            posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()).substring(9), StandardCharsets.UTF_8));
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees the port at once, so the next test's setUp can bind it
        // again.
        server.stop(0);
    }

    @Test
    public void echoAnswersTheMessageAndRejectsAnEmptyOne() throws Exception {
        host.exec("echo", "[\"hello\"]");
        host.exec("echo", "[\"\"]");
        // Each result is the status name plus the JSON-encoded message, which is why the strings
        // keep their quotes.
        assertEquals(List.of("OK \"hello\"", "ERROR \"Expected one non-empty string argument.\""), host.results);
    }

    @Test
    public void shareStartsTheChooserWithTheMessage() throws Exception {
        host.exec("share", "[\"7-1234|8-5678\"]");
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("7-1234|8-5678", send.getStringExtra(Intent.EXTRA_TEXT));
        // The subject is compared exactly, trailing newline included.
        assertEquals("4D Results powered by draws.example\n", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void getNotTypeNameIgnoresCaseAndGivesEmptyForOthers() {
        // "NUMBER" still matches, so the lookup ignores case.
        assertEquals("Number Strike!", FdKingPlugin.getNotTypeName("NUMBER"));
        assertEquals("", FdKingPlugin.getNotTypeName("other"));
    }

    @Test
    public void execRegSendsTheNineFieldsWithItsChecksum() throws Exception {
        // The shadow account is the one whose name the plugin sends as field 2.
        shadowOf(AccountManager.get(host.activity)).addAccount(new Account("player@example.com", "com.google"));
        host.putPrefs(String.format(PREFS, "true"));
        host.exec("exec_reg", "[\"reg-1\"]");
        assertEquals(1, posts.size());
        String data = posts.get(0);
        // The -1 limit keeps trailing empty pieces, so an empty last field still counts toward the
        // nine.
        String[] fields = data.split("\\|", -1);
        assertEquals(9, fields.length);
        // The checksum covers the first eight fields, each followed by its "|", so "a|b|...|h|" is
        // hashed, not "a|...|h".
        String before = data.substring(0, data.lastIndexOf('|') + 1);
        // HexFormat.of() gives lower-case hex, so the plugin must send the digest in lower case
        // too.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(before.getBytes(StandardCharsets.UTF_8)));
        assertEquals(md5, decode(fields[8]));
        assertEquals("reg-1", decode(fields[0]));
        assertOptions("notify,1|number,1|finish,0|", decode(fields[1]));
        assertEquals("player@example.com", decode(fields[2]));
        assertEquals("2.602", decode(fields[3]));
        assertEquals("zh", decode(fields[7]));
        // exec_reg also switches the default locale and the activity's configuration to the sent
        // language.
        assertEquals("zh", Locale.getDefault().getLanguage());
        assertEquals("zh", host.activity.getResources().getConfiguration().locale.getLanguage());
        // exec_reg posts but answers nothing to the bridge.
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void execRegWithNotifyOffSendsEveryOptionAsZero() throws Exception {
        host.putPrefs(String.format(PREFS, "false"));
        host.exec("exec_reg", "[\"reg-1\"]");
        // With notify false, number is sent as 0 too, even though the settings hold it as true.
        assertOptions("notify,0|number,0|finish,0|", decode(posts.get(0).split("\\|")[1]));
    }

    @Test
    public void execRegWithoutSettingsSendsNothing() throws Exception {
        host.exec("exec_reg", "[\"reg-1\"]");
        // No settings JSON is stored, so no POST is made.
        assertTrue(posts.isEmpty());
    }

    @Test
    public void setNotificationStoresItsPairsAndRegistersWithTheRegid() throws Exception {
        host.putPrefs(String.format(PREFS, "true"));
        host.exec("exec_reg", "[\"reg-1\"]");
        host.exec("setNotification", "[\"notify_on,1|number,1|finish,0\"]");
        // Only one result, because the exec_reg call before it answers nothing.
        assertEquals(List.of("OK \"OK\""), host.results);
        // The second POST reuses the regid given to the earlier exec_reg.
        assertEquals("reg-1", decode(posts.get(1).split("\\|")[0]));
        SharedPreferences stored = prefs();
        assertEquals("1", stored.getString("notify_on", null));
        assertEquals("1", stored.getString("number", null));
        assertEquals("0", stored.getString("finish", null));
    }

    @Test
    public void setNotificationReturnsToTheBridgeBeforeRegistering() throws Exception {
        host.putPrefs(String.format(PREFS, "true"));
        CompletableFuture<Void> returned = new CompletableFuture<>();
        // Blocks the pool's only thread, so any work the plugin hands to cordova's thread pool
        // queues behind it.
        host.pool.execute(returned::join);
        // Calls PluginManager directly, because host.exec would wait on the blocked pool and never
        // return.
        host.pluginManager.exec("FdKingPlugin", "setNotification", "cb", "[\"number,1\"]");
        // exec has returned with neither a POST nor a result, so both come from queued pool work.
        assertTrue(posts.isEmpty() && host.results.isEmpty());
        returned.complete(null);
        // The empty task runs only after everything queued before it on the one thread has
        // finished.
        host.pool.submit(() -> {}).get();
        assertEquals(List.of("OK \"OK\""), host.results);
    }

    @Test
    public void setNotificationWithNotifyOffZeroesPairsBeforeIt() throws Exception {
        host.putPrefs(String.format(PREFS, "true"));
        host.exec("setNotification", "[\"a,1|notify_on,0|b,1\"]");
        SharedPreferences stored = prefs();
        assertEquals("0", stored.getString("a", null));
        // Both a, which comes before notify_on,0, and b, which comes after it, are stored as "0"
        // although they were sent as "1".
        assertEquals("0", stored.getString("notify_on", null));
        assertEquals("0", stored.getString("b", null));
    }

    @Test
    public void setNotificationWithoutSettingsAnswersError() throws Exception {
        host.exec("setNotification", "[\"number,1\"]");
        // The error carries an empty message.
        assertEquals(List.of("ERROR \"\""), host.results);
        assertTrue(posts.isEmpty());
    }

    private SharedPreferences prefs() {
        // This private file is separate from the default preferences, where putPrefs keeps the
        // settings JSON under a key of the same name.
        return host.activity.getSharedPreferences("com.welmeno.prefs", Context.MODE_PRIVATE);
    }

    /** JSONObject's key order is not fixed. */
    private static void assertOptions(String expected, String options) {
        // split drops trailing empty strings, so "notify,1|number,1|finish,0|" becomes three
        // pairs; comparing as sets also ignores their order.
        assertEquals(Set.of(expected.split("\\|")), Set.of(options.split("\\|")));
    }

    private static String decode(String field) {
        // The basic decoder throws on line breaks or other characters outside the Base64 alphabet,
        // so every field must arrive unwrapped.
        return new String(Base64.getDecoder().decode(field), StandardCharsets.UTF_8);
    }
}
