/*
 * Keeps an ordered, de-duplicated list of mirror entries and builds the URL to load for each one,
 * handing that URL to the onNavigate callback. Entries come from a JSON body through parseUrls and
 * are normalized by HostUtils. refreshWorkers appends them to candidates and resumes navigation
 * when earlier candidates had run out. urlForHost maps a candidate onto baseUrl, so bare-host
 * candidates only give a new URL once baseUrl holds a URL with a scheme and a host.
 * loadMirrorAsset reads a bundled JSON config and falls back to an empty object.
 */
package app.failover;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DomainMirrors {
    public final Context context;
    public final AtomicBoolean switching;
    public final AtomicBoolean refreshInFlight;
    /**
     * Starts empty. urlForHost takes its scheme, port, path and query from it.
     */
    public String baseUrl;
    /**
     * Holds normalized entries in arrival order. refreshWorkers only appends to it, so a position
     * stored in index stays valid.
     */
    public ArrayList<String> candidates;
    public final AtomicBoolean refreshAttempted;
    /**
     * Bound to the main looper when the object is built, so work posted here runs on the UI thread
     * whatever thread created the object.
     */
    public final Handler mainHandler;
    public final Function1<String, Unit> onNavigate;
    public volatile boolean loadFailed;
    /**
     * When this is set, refreshWorkers navigates to candidates[index] as soon as new entries make
     * that position exist.
     */
    public volatile boolean candidatesExhausted;
    /**
     * Position in candidates of the entry to try. refreshWorkers reads it but never moves it.
     */
    public int index;

    /**
     * normalizeHost, hostOnly and extractHost return null or the empty string for null or blank
     * input instead of throwing.
     */
    public static final class HostUtils {
        public static String normalizeHost(String raw) {
            String trimmed;
            if (raw != null) {
                trimmed = StringsKt.trim(raw).toString();
            } else {
                trimmed = null;
            }
            if (trimmed == null) {
                trimmed = "";
            }
            if (trimmed.length() == 0) {
                return null;
            }
            int schemeEnd = StringsKt.indexOf(trimmed, "://", 0, false);
            if (schemeEnd >= 0) {
                trimmed = trimmed.substring(schemeEnd + 3);
            }
            String hostPortPath = StringsKt.trim(trimmed).toString();
            if (hostPortPath.length() == 0) {
                return null;
            }
            // Without a path, query or fragment, what is left is a bare host, possibly with a
            // port, and hostOnly reduces it.
            if (!hasUrlSeparator(hostPortPath)) {
                return hostOnly(hostPortPath);
            }
            int pathStart = StringsKt.indexOfAny(hostPortPath, new char[]{'/', '?', '#'}, 0, false);
            if (pathStart < 0) {
                String lowerCase = hostPortPath.toLowerCase(Locale.ROOT);
                return StringsKt.trimEnd(lowerCase, '.');
            }
            String substring = hostPortPath.substring(0, pathStart);
            String lowerCase2 = substring.toLowerCase(Locale.ROOT);
            String hostPart = StringsKt.trimEnd(lowerCase2, '.');
            String pathPart = hostPortPath.substring(pathStart);
            return hostPart + pathPart;
        }

        public static String extractHost(String rawUrl) {
            String result = "";
            if (rawUrl == null || StringsKt.isBlank(rawUrl)) {
                return "";
            }
            try {
                String host = Uri.parse(rawUrl).getHost();
                String trimmedHost;
                if (host != null) {
                    String lowerCase = host.toLowerCase(Locale.ROOT);
                    trimmedHost = StringsKt.trim(lowerCase).toString();
                } else {
                    trimmedHost = null;
                }
                if (trimmedHost != null) {
                    result = trimmedHost;
                }
            } catch (Exception unused) {
            }
            return result;
        }

        /**
         * True when the entry contains "://", "/", "?" or "#", meaning it is more than a host.
         * "a.com:8080" counts as a bare host, and a blank entry gives false.
         */
        public static boolean hasUrlSeparator(String entry) {
            String trimmed = StringsKt.trim(entry).toString();
            if (trimmed.length() == 0) {
                return false;
            }
            if (!StringsKt.contains(trimmed, "://", false)) {
                if (!StringsKt.contains(trimmed, "/", false)) {
                    if (!StringsKt.contains(trimmed, "?", false)) {
                        if (!StringsKt.contains(trimmed, "#", false)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }

        public static String hostOnly(String raw) {
            String host;
            if (raw != null) {
                String trimmed = StringsKt.trim(raw).toString();
                host = trimmed.toLowerCase(Locale.ROOT);
            } else {
                host = null;
            }
            if (host == null) {
                host = "";
            }
            if (host.length() == 0) {
                return null;
            }
            int schemeEnd = StringsKt.indexOf(host, "://", 0, false);
            if (schemeEnd >= 0) {
                host = host.substring(schemeEnd + 3);
            }
            int pathStart = StringsKt.indexOfAny(host, new char[]{'/', '?', '#'}, 0, false);
            if (pathStart >= 0) {
                host = host.substring(0, pathStart);
            }
            String hostOnly = StringsKt.trim(StringsKt.trimEnd(host, '.')).toString();
            if (hostOnly.length() == 0) {
                return null;
            }
            return hostOnly;
        }
    }

    public DomainMirrors(Context context, Function1<String, Unit> onNavigate) {
        this.context = context;
        this.onNavigate = onNavigate;
        this.baseUrl = "";
        this.candidates = new ArrayList<>();
        this.refreshAttempted = new AtomicBoolean(false);
        this.refreshInFlight = new AtomicBoolean(false);
        this.switching = new AtomicBoolean(false);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // Entries with a scheme, path, query or fragment keep their text and get the base URL's scheme
    // when none is given; bare hosts replace the host of the base URL.
    public final String urlForHost(String entry) {
        // A blank entry falls back to the current base URL unchanged.
        if (StringsKt.trim(entry).length() == 0) {
            return this.baseUrl;
        }
        if (HostUtils.hasUrlSeparator(entry)) {
            String baseUrl = this.baseUrl;
            String trimmedEntry = StringsKt.trim(entry).toString();
            if (trimmedEntry.length() == 0) {
                return baseUrl;
            }
            // An entry with its own scheme is used as it stands, without looking at baseUrl.
            if (StringsKt.contains(trimmedEntry, "://", false)) {
                return trimmedEntry;
            }
            String scheme = "https";
            try {
                Uri uri = Uri.parse(baseUrl);
                String scheme2 = uri.getScheme();
                if (scheme2 == null) {
                    scheme2 = "https";
                }
                if (StringsKt.isBlank(scheme2)) {
                    scheme2 = null;
                }
                if (scheme2 != null) {
                    scheme = scheme2;
                }
            } catch (Exception unused) {
            }
            return scheme + "://" + trimmedEntry;
        }
        String baseUrl2 = this.baseUrl;
        String newHost = HostUtils.hostOnly(entry);
        if (newHost == null) {
            return baseUrl2;
        }
        Uri uri2 = Uri.parse(baseUrl2);
        String scheme3 = uri2.getScheme();
        // If baseUrl lacks a scheme or a host there is nothing to swap into, so baseUrl is
        // returned as it is.
        if (scheme3 != null && !StringsKt.isBlank(scheme3)) {
            String host = uri2.getHost();
            if (host != null && !StringsKt.isBlank(host)) {
                int port = uri2.getPort();
                String authority = port != -1 ? newHost + ":" + port : newHost;
                return uri2.buildUpon().encodedAuthority(authority).build().toString();
            }
        }
        return baseUrl2;
    }

    /**
     * Reads the bundled asset as UTF-8 text and parses it as one JSON object, closing the reader
     * and the stream on both success and failure. A missing asset or malformed JSON yields an
     * empty object rather than an exception.
     */
    public final JSONObject loadMirrorAsset() {
        try {
            InputStream stream = this.context.getAssets().open("pack_domain_mirrors.json");
            JSONObject config;
            try {
                Charset charset = Charsets.UTF_8;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
                String text;
                try {
                    text = TextStreamsKt.readText(bufferedReader);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(bufferedReader, th);
                    throw th;
                }
                CloseableKt.closeFinally(bufferedReader, null);
                config = new JSONObject(text);
            } catch (Throwable th) {
                CloseableKt.closeFinally(stream, th);
                throw th;
            }
            CloseableKt.closeFinally(stream, null);
            return config;
        } catch (Exception unused) {
            return new JSONObject();
        }
    }

    /**
     * Normalizes the entry and appends it only if its normalized form is new to seen, so the list
     * keeps first-seen order without duplicates. Entries that normalize to null are dropped.
     */
    public static final void addCandidate(HashSet<String> seen, ArrayList<String> list, String entry) {
        String normalized = HostUtils.normalizeHost(entry);
        if (normalized == null) {
            return;
        }
        if (seen.add(normalized)) {
            list.add(normalized);
        }
    }

    /**
     * Same normalize-then-dedupe step, used while parsing, with seen and list belonging to one
     * parseUrls call.
     */
    public static final void addEntry(HashSet<String> seen, ArrayList<String> list, String entry) {
        String normalized = HostUtils.normalizeHost(entry);
        if (normalized == null) {
            return;
        }
        if (seen.add(normalized)) {
            list.add(normalized);
        }
    }

    /**
     * Collects entries in this order: the "urls", "entries" and "hosts" string arrays, then the
     * "url", "entry", "host" and "name" fields of each object in "items". Missing keys and
     * non-object items are skipped. A missing field reads as the empty string, which normalizes to
     * null. If the body is not valid JSON, the result is an empty list.
     */
    public static final ArrayList<String> parseUrls(DomainMirrors domainMirrors, String body) {
        ArrayList<String> arrayList = new ArrayList<>();
        HashSet<String> hashSet = new HashSet<>();
        try {
            JSONObject root = new JSONObject(body);
            JSONArray urls = root.optJSONArray("urls");
            int i4 = 0;
            if (urls != null) {
                int length2 = urls.length();
                int i = 0;
                while (i < length2) {
                    addEntry(hashSet, arrayList, urls.optString(i));
                    i++;
                }
            }
            JSONArray entries = root.optJSONArray("entries");
            if (entries != null) {
                int length3 = entries.length();
                int i2 = 0;
                while (i2 < length3) {
                    addEntry(hashSet, arrayList, entries.optString(i2));
                    i2++;
                }
            }
            JSONArray hostArray = root.optJSONArray("hosts");
            if (hostArray != null) {
                int length4 = hostArray.length();
                int i3 = 0;
                while (i3 < length4) {
                    addEntry(hashSet, arrayList, hostArray.optString(i3));
                    i3++;
                }
            }
            JSONArray items = root.optJSONArray("items");
            if (items != null) {
                int length5 = items.length();
                while (i4 < length5) {
                    JSONObject item = items.optJSONObject(i4);
                    if (item != null) {
                        addEntry(hashSet, arrayList, item.optString("url"));
                        addEntry(hashSet, arrayList, item.optString("entry"));
                        addEntry(hashSet, arrayList, item.optString("host"));
                        addEntry(hashSet, arrayList, item.optString("name"));
                    }
                    i4++;
                }
            }
        } catch (Exception unused) {
        }
        return arrayList;
    }

    // Joins a refresh's entries to the running failover. When the candidates were exhausted, the
    // index stays past their old end, so it now points at the first new one, which is loaded.
    public static final void refreshWorkers(DomainMirrors owner, ArrayList<String> urls) {
        // Seeding seen with the current candidates keeps entries already in the list from being
        // appended again. Both sides are in normalized form, so they compare directly.
        HashSet<String> seen = new HashSet<>(owner.candidates);
        for (String url : urls) {
            addCandidate(seen, owner.candidates, url);
        }
        if (owner.candidatesExhausted && owner.index < owner.candidates.size()) {
            owner.candidatesExhausted = false;
            owner.onNavigate.invoke(owner.urlForHost(owner.candidates.get(owner.index)));
        }
    }
}
