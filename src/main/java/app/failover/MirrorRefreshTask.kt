/*
 * Fetches a mirror list over HTTP on the calling thread, turns it into URLs via DomainMirrors and
 * stores the candidates, their distinct hosts and a refresh time in shared preferences. Found URLs
 * are also handed to the owner's main handler, and refreshInFlight is cleared whatever happens.
 */
package app.failover

import android.content.Context
import android.util.Log
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL

class MirrorRefreshTask(
    private val url: String,
    private val owner: DomainMirrors,
) : () -> Unit {
    private val reason = "fail"

    override fun invoke() {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.connectTimeout = 8_000
                connection.readTimeout = 8_000
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                val code = connection.responseCode
                // Any status outside 2xx, such as 304 or 500, returns before preferences are
                // touched, yet both finally blocks still run.
                if (code !in 200..299) {
                    Log.w("DomainFailover", "refresh http $code")
                    return
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val urls = DomainMirrors.parseUrls(owner, body)
                val editor = owner.context.getSharedPreferences("link_pwa_shell", Context.MODE_PRIVATE).edit()
                // The refresh time is saved even when parsing yields no URLs, so an empty response
                // still counts as a finished refresh.
                editor.putLong("apk_mirror_refresh_at", System.currentTimeMillis())
                if (urls.isNotEmpty()) {
                    editor.putString("apk_remote_mirror_candidates", JSONArray(urls).toString())
                    // A URL whose host can't be extracted is dropped from the host list but stays
                    // among the candidates.
                    val remoteHosts = urls.mapNotNull { DomainMirrors.HostUtils.hostOnly(it) }
                    // Distinct hosts, first-seen order kept
                    editor.putString("apk_remote_mirror_hosts", LinkedHashSet(remoteHosts).toList().joinToString(","))
                    Log.i("DomainFailover", "refreshed ${urls.size} candidates ($reason)")
                } else {
                    Log.w("DomainFailover", "refresh empty body ($reason)")
                }
                editor.apply()
                // Posting comes after apply(), so the new candidates are already in the in-memory
                // preferences when refreshWorkers runs.
                if (urls.isNotEmpty()) {
                    owner.mainHandler.post { DomainMirrors.refreshWorkers(owner, urls) }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.w("DomainFailover", "refresh failed: ${e.message}")
        } finally {
            // Runs on every exit path, including the non-2xx return and exceptions, so refreshInFlight
            // is always cleared and a later refresh can start.
            owner.refreshInFlight.set(false)
        }
    }
}
