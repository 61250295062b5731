package app.failover;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.k_2;

import c1.d_2;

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

import v0.l_2;

public final class DomainMirrors {
    public final Context appContext;
    public final AtomicBoolean hasFailed;
    public final AtomicBoolean hasLoaded;
    public String baseUrl;
    public ArrayList hosts;
    public final AtomicBoolean loadStarted;
    public final Handler mainHandler;
    public final l_2<String, o0.e_2> urlCache;
    public volatile boolean failed;
    public volatile boolean initialized;
    public int retryCount;

    public static final class HostUtils {
        public static String normalizeHost(String raw) {
            String trimmed;
            if (raw != null) {
                trimmed = c1.e_2.N(raw).toString();
            } else {
                trimmed = null;
            }
            if (trimmed == null) {
                trimmed = "";
            }
            if (trimmed.length() == 0) {
                return null;
            }
            int schemeEnd = c1.e_2.K(trimmed, "://", false, 6);
            if (schemeEnd >= 0) {
                trimmed = trimmed.substring(schemeEnd + 3);
            }
            String hostPortPath = c1.e_2.N(trimmed).toString();
            if (hostPortPath.length() == 0) {
                return null;
            }
            if (!hasUrlSeparator(hostPortPath)) {
                return hostOnly(hostPortPath);
            }
            int pathStart = c1.e_2.L(0, hostPortPath, false, new char[0]);
            if (pathStart < 0) {
                String lowerCase = hostPortPath.toLowerCase(Locale.ROOT);
                return c1.e_2.O(lowerCase, '.');
            }
            String substring = hostPortPath.substring(0, pathStart);
            String lowerCase2 = substring.toLowerCase(Locale.ROOT);
            String hostPart = c1.e_2.O(lowerCase2, '.');
            String pathPart = hostPortPath.substring(pathStart);
            return hostPart + pathPart;
        }

        public static String extractHost(String rawUrl) {
            String result = "";
            if (rawUrl == null || d_2.G(rawUrl)) {
                return "";
            }
            try {
                String host = Uri.parse(rawUrl).getHost();
                String trimmedHost;
                if (host != null) {
                    String lowerCase = host.toLowerCase(Locale.ROOT);
                    trimmedHost = c1.e_2.N(lowerCase).toString();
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

        public static boolean hasUrlSeparator(String entry) {
            String trimmed = c1.e_2.N(entry).toString();
            if (trimmed.length() == 0) {
                return false;
            }
            if (!c1.e_2.H(trimmed, "://")) {
                if (!c1.e_2.H(trimmed, "/")) {
                    if (!c1.e_2.H(trimmed, "?")) {
                        if (!c1.e_2.H(trimmed, "#")) {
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
                String trimmed = c1.e_2.N(raw).toString();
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
            int schemeEnd = c1.e_2.K(host, "://", false, 6);
            if (schemeEnd >= 0) {
                host = host.substring(schemeEnd + 3);
            }
            int pathStart = c1.e_2.L(0, host, false, new char[0]);
            if (pathStart >= 0) {
                host = host.substring(0, pathStart);
            }
            String hostOnly = c1.e_2.N(c1.e_2.O(host, '.')).toString();
            if (hostOnly.length() == 0) {
                return null;
            }
            return hostOnly;
        }
    }

    public DomainMirrors(Context context, l_2<String, o0.e_2> urlCache) {
        this.appContext = context;
        this.urlCache = urlCache;
        this.baseUrl = "";
        this.hosts = new ArrayList();
        this.loadStarted = new AtomicBoolean(false);
        this.hasLoaded = new AtomicBoolean(false);
        this.hasFailed = new AtomicBoolean(false);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // Entries with a scheme, path, query or fragment keep their text and get the base URL's scheme
    // when none is given; bare hosts replace the host of the base URL.
    public final String resolveUrl(String entry) {
        if (c1.e_2.N(entry).length() == 0) {
            return this.baseUrl;
        }
        if (HostUtils.hasUrlSeparator(entry)) {
            String baseUrl = this.baseUrl;
            String trimmedEntry = c1.e_2.N(entry).toString();
            if (trimmedEntry.length() == 0) {
                return baseUrl;
            }
            if (c1.e_2.H(trimmedEntry, "://")) {
                return trimmedEntry;
            }
            String scheme = "https";
            try {
                Uri uri = Uri.parse(baseUrl);
                String scheme2 = uri.getScheme();
                if (scheme2 == null) {
                    scheme2 = "https";
                }
                if (d_2.G(scheme2)) {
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
        if (scheme3 != null && !d_2.G(scheme3)) {
            String host = uri2.getHost();
            if (host != null && !d_2.G(host)) {
                int port = uri2.getPort();
                String authority = port != -1 ? newHost + ":" + port : newHost;
                String uri3 = uri2.buildUpon().encodedAuthority(authority).build().toString();
                return uri3;
            }
        }
        return baseUrl2;
    }

    public final JSONObject loadAssetConfig() {
        try {
            InputStream stream = this.appContext.getAssets().open("pack_domain_mirrors.json");
            JSONObject config;
            try {
                Charset charset = c1.a_2.a;
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
                String text;
                try {
                    text = k_2.v(bufferedReader);
                } catch (Throwable th) {
                    k_2.k(bufferedReader, th);
                    throw th;
                }
                k_2.k(bufferedReader, null);
                config = new JSONObject(text);
            } catch (Throwable th) {
                k_2.k(stream, th);
                throw th;
            }
            k_2.k(stream, null);
            return config;
        } catch (Exception unused) {
            return new JSONObject();
        }
    }

    public static final void addHost(HashSet<String> hashSet, ArrayList<String> arrayList, String str) {
        String normalized = HostUtils.normalizeHost(str);
        if (normalized == null) {
            return;
        }
        if (hashSet.add(normalized)) {
            arrayList.add(normalized);
        }
    }

    public static final void addEntry(HashSet<String> hashSet, ArrayList<String> arrayList, String str) {
        String normalized = HostUtils.normalizeHost(str);
        if (normalized == null) {
            return;
        }
        if (hashSet.add(normalized)) {
            arrayList.add(normalized);
        }
    }

    public static final ArrayList parseUrls(DomainMirrors domainMirrors, String str) {
        ArrayList<String> arrayList = new ArrayList<>();
        HashSet<String> hashSet = new HashSet<>();
        try {
            JSONObject root = new JSONObject(str);
            JSONArray urls = root.optJSONArray("urls");
            int length = 0;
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
                while (length < length5) {
                    JSONObject item = items.optJSONObject(length);
                    if (item != null) {
                        addEntry(hashSet, arrayList, item.optString("url"));
                        addEntry(hashSet, arrayList, item.optString("entry"));
                        addEntry(hashSet, arrayList, item.optString("host"));
                        addEntry(hashSet, arrayList, item.optString("name"));
                    }
                    length++;
                }
            }
        } catch (Exception unused) {
        }
        return arrayList;
    }
}
