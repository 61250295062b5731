/*
 * Hosts one full-screen WebView that loads a start page and, when a main-frame load fails, moves
 * through an ordered list of candidate hosts held in a DomainMirrors instance. onCreate builds
 * that list from the last host that loaded, the start URL's host, stored remote mirror lists and a
 * bundled mirror asset, then loads the first entry. The WebViewClient callbacks update the shared
 * loadFailed, index, switching and refresh flags as pages start, finish or fail, and a failure can
 * start a background MirrorRefreshTask. Notification permission is requested directly or handled
 * by NotifyPermissionPromptHelper across onCreate, onResume, onStop and the permission result.
 */
package com.elrario.akxlwhxn.a80057ahmh

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.failover.DomainMirrors
import app.failover.MirrorRefreshTask
import app.failover.NotificationBridge
import kotlin.concurrent.thread
import org.json.JSONArray

class MainActivity : AppCompatActivity() {

    companion object {
        private const val REQ_POST_NOTIFICATIONS = 1001
    }

    /**
     * Set once the helper reports its prompt was shown, and passed back into
     * maybeShowPromptOnResume. It is cleared in onCreate and, when the helper allows it, in
     * onStop.
     */
    private var notifyPromptShownThisInstance = false

    lateinit var webView: WebView

    private lateinit var domainFailover: DomainMirrors
    private lateinit var shellBridge: NotificationBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        notifyPromptShownThisInstance = false
        // Requests POST_NOTIFICATIONS directly only when the FCM config is enabled, the helper's
        // own prompt flow is off, the device runs Android 13 or later, and the permission is not
        // yet granted. The result comes back with code 1001, which onRequestPermissionsResult only
        // hands to the helper.
        if (PackFcmConfig.isEnabled(this) &&
            !NotifyPermissionPromptHelper.isPromptFlowEnabled(this) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                REQ_POST_NOTIFICATIONS
            )
        }

        webView = WebView(this)
        setContentView(webView)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT
        s.mediaPlaybackRequiresUserGesture = false
        // File and content URL access are off, and MIXED_CONTENT_NEVER_ALLOW stops HTTPS pages
        // from loading HTTP subresources.
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.allowFileAccessFromFileURLs = false
        s.allowUniversalAccessFromFileURLs = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        shellBridge = NotificationBridge(this, webView)
        // Registered before any loadUrl call so that the first page can already call the bridge as
        // SaasShell.
        webView.addJavascriptInterface(shellBridge, "SaasShell")

        // Wrapping the navigate callback in runOnUiThread keeps loadUrl on the UI thread whichever
        // thread invokes the callback.
        domainFailover = DomainMirrors(this) { url -> runOnUiThread { webView.loadUrl(url) } }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                val failover = domainFailover
                // onPageFinished also fires after a failed load, so the host is saved only if no
                // main-frame error was flagged since onPageStarted. A successful page also clears
                // candidatesExhausted.
                if (!failover.loadFailed) {
                    failover.candidatesExhausted = false
                    // Remember the host that loaded successfully, falling back to the start URL's host.
                    var host = DomainMirrors.HostUtils.extractHost(url)
                    if (host.isEmpty()) {
                        host = DomainMirrors.HostUtils.extractHost(failover.baseUrl)
                    }
                    if (host.isNotEmpty()) {
                        failover.context.getSharedPreferences("link_pwa_shell", Context.MODE_PRIVATE).edit()
                            .putString("apk_last_good_host", host)
                            .apply()
                    }
                }
            }
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Cleared for every new navigation, so an error on an earlier host does not stop
                // the next good host from being saved.
                domainFailover.loadFailed = false
            }
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // A null request counts as a main-frame error. Subresource errors get the default
                // handling and never trigger failover.
                val mainFrame = request?.isForMainFrame ?: true
                if (!mainFrame) { super.onReceivedError(view, request, error); return }
                val failed = request?.url?.toString()
                val failover = domainFailover
                var waitRemote = true
                failover.loadFailed = true

                // Start a one-time remote mirror refresh if the bundled config names a refresh URL.
                var refreshUrl = ""
                try {
                    refreshUrl = failover.loadMirrorAsset().optString("refresh_url").trim()
                } catch (e: Exception) {
                }
                if (refreshUrl.isEmpty()) {
                    Log.d("DomainFailover", "no refresh_url; skip (fail)")
                } else if (!failover.refreshAttempted.compareAndSet(false, true)) {
                    Log.d("DomainFailover", "refresh already attempted this session (fail)")
                } else if (!failover.refreshInFlight.compareAndSet(false, true)) {
                    Log.d("DomainFailover", "refresh already in flight (fail)")
                } else {
                    Log.i("DomainFailover", "refresh start reason=fail url=$refreshUrl")
                    // Runs as a daemon thread, so a pending refresh does not keep the process
                    // alive.
                    thread(
                        isDaemon = true,
                        name = "apk-domain-refresh",
                        block = MirrorRefreshTask(refreshUrl, failover)
                    )
                }

                // Move on to the next local candidate host.
                if (failover.switching.compareAndSet(false, true)) {
                    // The switching flag lets only one failure advance the index at a time. The
                    // index is incremented before the check; for example, with 3 candidates and
                    // index 2 it becomes 3 and the list counts as exhausted, leaving the index
                    // past the end.
                    if (++failover.index >= failover.candidates.size) {
                        failover.switching.set(false)
                        failover.candidatesExhausted = true
                        var remoteUrl = ""
                        try {
                            remoteUrl = failover.loadMirrorAsset().optString("refresh_url").trim()
                        } catch (e: Exception) {
                        }
                        // waitRemote stays true only when a refresh_url exists and a refresh is in
                        // flight or has already been attempted. With no refresh_url it becomes
                        // false, and the default error handling runs.
                        if (remoteUrl.isEmpty() ||
                            !failover.refreshInFlight.get() && !failover.refreshAttempted.get()
                        ) {
                            waitRemote = false
                        }
                        Log.i("DomainFailover", "local candidates exhausted; waitRemote=$waitRemote")
                    } else {
                        val next = failover.urlForHost(failover.candidates[failover.index])
                        Log.i(
                            "DomainFailover",
                            "domain failover -> " + failover.candidates[failover.index] + " (was " + failed + ")"
                        )
                        failover.onNavigate(next)
                        failover.switching.set(false)
                    }
                }
                // Returns without calling super while switching to the next host, while another
                // failure holds the switch, or while waiting on a remote refresh.
                if (waitRemote) return
                super.onReceivedError(view, request, error)
            }
            // The older, code-based overload only delegates to the default handling and performs
            // no failover itself.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
            }
        }

        val startUrl = getString(R.string.pack_start_url)
        val failover = domainFailover
        failover.baseUrl = startUrl

        // Candidate order: last good host, start URL host, remote mirrors, bundled mirrors.
        val hosts = ArrayList<String>()
        // One seen set is shared by every addCandidate call, so each host keeps only its earliest
        // position. For example, if the last good host equals the start URL's host, it appears
        // once, first.
        val seen = HashSet<String>()
        DomainMirrors.addCandidate(
            seen,
            hosts,
            failover.context.getSharedPreferences("link_pwa_shell", Context.MODE_PRIVATE)
                .getString("apk_last_good_host", null)
        )
        DomainMirrors.addCandidate(seen, hosts, DomainMirrors.HostUtils.extractHost(startUrl))

        val remote = ArrayList<String>()
        // remoteSeen removes duplicates across the JSON list and the comma list. The merged hosts
        // are then checked again against seen when added.
        val remoteSeen = HashSet<String>()
        val remoteJson = failover.context.getSharedPreferences("link_pwa_shell", Context.MODE_PRIVATE)
            .getString("apk_remote_mirror_candidates", null)
        if (!remoteJson.isNullOrBlank()) {
            try {
                // A malformed JSON value is ignored, and the comma-separated hosts below are still
                // read.
                val array = JSONArray(remoteJson)
                for (i in 0 until array.length()) {
                    val host = DomainMirrors.HostUtils.normalizeHost(array.optString(i))
                    if (host != null && remoteSeen.add(host)) {
                        remote.add(host)
                    }
                }
            } catch (e: Exception) {
            }
        }
        val remoteHosts = failover.context.getSharedPreferences("link_pwa_shell", Context.MODE_PRIVATE)
            .getString("apk_remote_mirror_hosts", null) ?: ""
        for (part in remoteHosts.split(',')) {
            val host = DomainMirrors.HostUtils.normalizeHost(part)
            if (host != null && remoteSeen.add(host)) {
                remote.add(host)
            }
        }
        for (host in remote) {
            DomainMirrors.addCandidate(seen, hosts, host)
        }

        // Hosts from urls come before those from hosts. Duplicates are left for addCandidate to
        // drop, and any exception here discards the whole bundled list.
        val bundled: List<String> = try {
            val asset = failover.loadMirrorAsset()
            val list = ArrayList<String>()
            val urls = asset.optJSONArray("urls")
            if (urls != null) {
                for (i in 0 until urls.length()) {
                    val host = DomainMirrors.HostUtils.normalizeHost(urls.optString(i))
                    if (host != null) {
                        list.add(host)
                    }
                }
            }
            val hostArray = asset.optJSONArray("hosts") ?: JSONArray()
            for (i in 0 until hostArray.length()) {
                val host = DomainMirrors.HostUtils.normalizeHost(hostArray.optString(i))
                if (host != null) {
                    list.add(host)
                }
            }
            list
        } catch (e: Exception) {
            emptyList()
        }
        for (host in bundled) {
            DomainMirrors.addCandidate(seen, hosts, host)
        }

        // The state is copied and reset before the first load, so failover starts at index 0 and a
        // refresh can be attempted once more for this activity.
        failover.candidates = ArrayList(hosts)
        failover.index = 0
        failover.switching.set(false)
        failover.refreshAttempted.set(false)
        failover.candidatesExhausted = false
        failover.loadFailed = false
        // The first candidate may be the saved last good host rather than the start URL. The raw
        // start URL is used only when no candidate was collected.
        webView.loadUrl(
            if (failover.candidates.isNotEmpty()) failover.urlForHost(failover.candidates[0]) else startUrl
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper sees every result first; only results with code 1002 are also reported to the
        // bridge.
        NotifyPermissionPromptHelper.onRequestPermissionsResult(this, requestCode, grantResults)
        if (requestCode == 1002) {
            val ok = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            shellBridge.onNotificationPermissionResult(ok)
        }
    }

    override fun onResume() {
        super.onResume()
        // Nothing happens when the FCM config is off. The callback marks the prompt as shown, so
        // later resumes of this instance pass true.
        if (!PackFcmConfig.isEnabled(this)) return
        NotifyPermissionPromptHelper.maybeShowPromptOnResume(this, notifyPromptShownThisInstance) {
            notifyPromptShownThisInstance = true
        }
    }

    override fun onStop() {
        super.onStop()
        // The helper decides whether leaving the foreground allows the prompt to be shown again on
        // the next resume.
        if (NotifyPermissionPromptHelper.shouldResetPromptShownAfterStop(this)) {
            notifyPromptShownThisInstance = false
        }
    }
}
