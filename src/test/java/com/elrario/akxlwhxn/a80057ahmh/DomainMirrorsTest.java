/*
 * Tests MainActivity's domain failover and the DomainMirrors helpers. It covers the order in which
 * candidate hosts are tried, when the last good host is saved, how main-frame errors move to the
 * next candidate, and how a remote refresh adds hosts once every candidate has failed. A Shell
 * launches the activity. A loopback HttpServer answers the refresh, and its URL is reached through
 * a zip of assets. awaitRefresh waits for the refresh thread before the asserts run. The parsing
 * and URL helpers are tested directly.
 */
package com.elrario.akxlwhxn.a80057ahmh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.failover.DomainMirrors;
import app.failover.DomainMirrors.HostUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DomainMirrorsTest {
    /**
     * The server is kept in a field so stopServer can shut it down after each test, passed or
     * failed. Tests that never call bundleRefreshUrl leave it null.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void launchOrdersCandidatesAndLoadsTheFirst() throws Exception {
        Shell.prefs().edit()
                .putString("apk_last_good_host", "good.example.com")
                .putString("apk_remote_mirror_candidates", "[\"https://R1.example.com/x\", \"app.example.com\"]")
                .putString("apk_remote_mirror_hosts", "r2.example.com, r1.example.com/x")
                .commit();
        Shell shell = new Shell();
        // The order, traced: first the saved good host. Then app.example.com, which is also the
        // host loaded when nothing is saved, and which the JSON list repeats without adding a
        // second entry. Then the remaining remote candidate, then the comma list's new host r2.
        // Last come the two mirror hosts, which these preferences don't set.
        assertEquals(Arrays.asList("good.example.com", "app.example.com", "r1.example.com/x", "r2.example.com",
                "mirror1.example.com", "mirror2.example.com"), shell.failover().candidates);
        // The first candidate is turned into a URL with https and a trailing slash.
        assertEquals("https://good.example.com/", shell.loaded());
    }

    @Test
    public void lastGoodHostIsSavedOnlyAfterAnErrorFreeLoad() {
        Shell shell = new Shell();
        shell.client().onPageStarted(shell.activity.webView, "https://app.example.com/", null);
        // A main-frame error between onPageStarted and onPageFinished keeps the finish from saving
        // app.example.com.
        shell.error("https://app.example.com/", true);
        shell.client().onPageFinished(shell.activity.webView, "https://app.example.com/");
        assertNull(Shell.prefs().getString("apk_last_good_host", null));

        // The error moved the WebView to mirror1. A start and finish with no error in between
        // saves only its host, without scheme or slash.
        shell.client().onPageStarted(shell.activity.webView, shell.loaded(), null);
        shell.client().onPageFinished(shell.activity.webView, shell.loaded());
        assertEquals("mirror1.example.com", Shell.prefs().getString("apk_last_good_host", null));
    }

    @Test
    public void mainFrameErrorsFailOverUntilTheCandidatesAreExhausted() throws Exception {
        // Robolectric gives each test fresh preferences, so here only app.example.com and the two
        // mirrors are candidates.
        Shell shell = new Shell();
        assertEquals("https://app.example.com/", shell.loaded());
        shell.error("https://app.example.com/", true);
        assertEquals("https://mirror1.example.com/", shell.loaded());
        // A subresource error, with mainFrame false, leaves the page where it is.
        shell.error("https://mirror1.example.com/script.js", false);
        assertEquals("https://mirror1.example.com/", shell.loaded());
        shell.error("https://mirror1.example.com/", true);
        assertEquals("https://mirror2.example.com/", shell.loaded());
        // Once the last candidate has failed there is nothing left to load. The URL stays on
        // mirror2 and the failover marks itself exhausted.
        shell.error("https://mirror2.example.com/", true);
        assertEquals("https://mirror2.example.com/", shell.loaded());
        assertTrue(shell.failover().candidatesExhausted);
    }

    @Test
    public void refreshJoinsItsHostsToTheExhaustedFailover() throws Exception {
        Shell shell = new Shell();
        // The refresh answer gives one item by url, with an upper-case host and path, and one by
        // host that repeats a known mirror.
        bundleRefreshUrl(shell, 200, "{\"items\":[{\"url\":\"https://Fresh.example.com/App\"}, {\"host\":\"mirror1.example.com\"}]}");
        shell.error("https://app.example.com/", true);
        shell.error("https://mirror1.example.com/", true);
        shell.error("https://mirror2.example.com/", true);
        // The three main-frame errors use up every candidate. The refresh runs on its own thread,
        // so the asserts wait for it.
        awaitRefresh();
        // org.json escapes each slash with a backslash when the list is saved. The host is
        // lower-cased but the path keeps its case, and the comma list is saved without spaces.
        assertEquals("[\"fresh.example.com\\/App\",\"mirror1.example.com\"]",
                Shell.prefs().getString("apk_remote_mirror_candidates", null));
        assertEquals("fresh.example.com,mirror1.example.com", Shell.prefs().getString("apk_remote_mirror_hosts", null));
        assertTrue(Shell.prefs().getLong("apk_mirror_refresh_at", 0) > 0);
        // The new host is loaded at once with the path from its entry, and both the exhausted
        // state and the in-flight flag are cleared.
        assertEquals("https://fresh.example.com/App", shell.loaded());
        assertFalse(shell.failover().candidatesExhausted);
        assertFalse(shell.failover().refreshInFlight.get());
    }

    @Test
    public void refreshAnsweredWithAnErrorLeavesThePreferences() throws Exception {
        Shell.prefs().edit().putString("apk_remote_mirror_hosts", "old.example.com").commit();
        Shell shell = new Shell();
        // This body would parse to a new host, so the unchanged keys show that the 503 status
        // alone causes it to be rejected.
        bundleRefreshUrl(shell, 503, "{\"urls\":[\"fresh.example.com\"]}");
        shell.error("https://old.example.com/", true);
        awaitRefresh();
        assertEquals("old.example.com", Shell.prefs().getString("apk_remote_mirror_hosts", null));
        assertFalse(Shell.prefs().contains("apk_remote_mirror_candidates"));
        assertFalse(Shell.prefs().contains("apk_mirror_refresh_at"));
        // The in-flight flag is cleared on the error path too, so a later refresh can start.
        assertFalse(shell.failover().refreshInFlight.get());
    }

    @Test
    public void parseUrlsReadsEveryListInOrderOnce() {
        String body = "{\"urls\":[\"https://A.example.com\"], \"entries\":[\"b.example.com:8443/app\"],"
                + " \"hosts\":[\"a.example.com\", \"c.example.com\"], \"items\":[{\"url\":\"d.example.com\"},"
                + " {\"entry\":\"e.example.com\"}, {\"host\":\"f.example.com\"}, {\"name\":\"g.example.com\"}]}";
        assertEquals(Arrays.asList("a.example.com", "b.example.com:8443/app", "c.example.com", "d.example.com",
                "e.example.com", "f.example.com", "g.example.com"), DomainMirrors.parseUrls(null, body));
        // A body that isn't JSON gives an empty list, not an exception.
        assertTrue(DomainMirrors.parseUrls(null, "not json").isEmpty());
    }

    @Test
    public void entriesAreNormalizedAndResolvedAgainstTheStartUrl() {
        // Normalizing trims, drops the scheme, lower-cases the host and drops its trailing dot,
        // but keeps the case of path and query. Blank input gives null.
        assertEquals("mirror.example.com/Path?Q=1", HostUtils.normalizeHost(" HTTPS://Mirror.Example.COM./Path?Q=1 "));
        assertEquals("mirror.example.com:8080", HostUtils.normalizeHost("Mirror.Example.com:8080"));
        assertNull(HostUtils.normalizeHost("  "));

        // The Kotlin callback is passed from Java as a lambda returning Unit.INSTANCE, and it does
        // nothing here.
        DomainMirrors mirrors = new DomainMirrors(RuntimeEnvironment.getApplication(), url -> Unit.INSTANCE);
        mirrors.baseUrl = "http://app.example.com:8080/start?x=1";
        // A bare host takes scheme, port, path and query from baseUrl. An entry with its own path
        // keeps that path and takes only the scheme, so it loses the port. A full URL is kept as
        // it is, and blank input gives baseUrl back.
        assertEquals("http://m.example.com:8080/start?x=1", mirrors.urlForHost("M.example.com"));
        assertEquals("http://m.example.com/other", mirrors.urlForHost("m.example.com/other"));
        assertEquals("https://m.example.com/x", mirrors.urlForHost("https://m.example.com/x"));
        assertEquals(mirrors.baseUrl, mirrors.urlForHost(" "));
    }

    // Serves one answer on the loopback address, and names it as the refresh URL of the bundled
    // config, as the one who packs the app would.
    private void bundleRefreshUrl(Shell shell, int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/mirrors", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/mirrors";
        // The zip's assets folder holds pack_domain_mirrors.json. Once added as an asset path,
        // that file is read as an activity asset that names this server as refresh_url and lists
        // the two mirrors.
        File apk = File.createTempFile("mirrors", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            out.putNextEntry(new ZipEntry("assets/pack_domain_mirrors.json"));
            out.write(("{\"refresh_url\":\"" + url + "\",\"urls\":[\"https://mirror1.example.com\"],"
                    + "\"hosts\":[\"mirror2.example.com\"]}").getBytes(StandardCharsets.UTF_8));
        }
        shell.activity.getAssets().addAssetPath(apk.getPath());
    }

    private static void awaitRefresh() throws InterruptedException {
        // Finds the refresh thread by name and joins it for up to ten seconds. If the thread has
        // already ended or never started, nothing is joined.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("apk-domain-refresh")) {
                thread.join(10_000);
            }
        }
        // Work that the refresh posted to the main thread, such as loading the new URL, runs only
        // when the paused main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
