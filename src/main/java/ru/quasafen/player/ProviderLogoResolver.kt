/*
 * Guesses a channel logo on the playlist's own host by trying a fixed grid of directory and
 * extension combinations and probing each with a HEAD request. Results are memoized per channel
 * stableId, and an empty string records a failed lookup so it is not retried. A concurrent key set
 * stops two callers from probing the same channel at once. request makes blocking network calls
 * and belongs off the main thread, while getCached only reads the map.
 */
package ru.quasafen.player

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use

class ProviderLogoResolver(
    private val okHttp: OkHttpClient
) {

    /**
     * Maps stableId to a found logo URL, or to an empty string once every candidate has failed.
     */
    private val cacheLogoUrlByKey = ConcurrentHashMap<String, String>()
    private val inFlightKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun getCached(stableId: String): String? {
        return cacheLogoUrlByKey[stableId]?.takeIf { it.isNotBlank() }
    }

    fun request(playlistUrl: String, channel: Channel): String? {
        val key = channel.stableId

        cacheLogoUrlByKey[key]?.let { cached ->
            if (cached.isNotBlank()) return cached
            return null
        }

        // add returns false when another caller is already probing this key, and that caller gets
        // null at once instead of waiting.
        if (!inFlightKeys.add(key)) return null

        // A playlist URL that okhttp cannot parse is cached as a miss, so later calls return
        // early.
        val base = baseHost(playlistUrl) ?: run {
            cacheLogoUrlByKey[key] = ""
            inFlightKeys.remove(key)
            return null
        }

        val slug = slugify(channel.name)

        val candidates = buildCandidates(base, slug)
        // Candidates are tried in order and the first one that answers wins. A complete miss costs
        // 40 HEAD requests, from 8 paths times 5 extensions.
        for (url in candidates) {
            if (probe(url)) {
                cacheLogoUrlByKey[key] = url
                inFlightKeys.remove(key)
                return url
            }
        }

        cacheLogoUrlByKey[key] = ""
        inFlightKeys.remove(key)
        return null
    }

    private fun probe(url: String): Boolean {
        return try {
            val req = Request.Builder()
                .url(url)
                .head()
                .header("User-Agent", "Mozilla/5.0")
                .build()

            okHttp.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val type = resp.header("Content-Type")
                // без Content-Type ответ тоже считается подходящим
                return type == null || type.startsWith("image/")
            }
        } catch (_: Throwable) {
            false
        }
    }

    private fun baseHost(playlistUrl: String): String? {
        val url = playlistUrl.toHttpUrlOrNull() ?: return null
        val port = if (url.port == HttpUrl.defaultPort(url.scheme)) "" else ":" + url.port
        return url.scheme + "://" + url.host + port
    }

    private fun slugify(name: String): String {
        val t = name.trim().lowercase()
        // всё, кроме латиницы, кириллицы и цифр, заменяем на "-"
        val replaced = t.replace(Regex("[^a-z0-9\u0430-\u044f\u0451]+"), "-")
        // схлопываем повторяющиеся дефисы
        val collapsed = replaced.replace(Regex("-+"), "-").trim('-')
        // For example, " Sport HD " becomes sport-hd, and a name made only of symbols falls back
        // to "channel".
        return if (collapsed.isBlank()) "channel" else collapsed
    }

    private fun buildCandidates(base: String, slug: String): List<String> {
        val paths = listOf(
            "/logos/",
            "/logo/",
            "/icons/",
            "/icon/",
            "/img/",
            "/images/",
            "/iptv/logos/",
            "/iptv/logo/",
        )
        val exts = listOf(".png", ".jpg", ".jpeg", ".webp", ".svg")

        val out = ArrayList<String>(paths.size * exts.size)
        for (p in paths) {
            for (e in exts) {
                out.add(base + p + slug + e)
            }
        }
        return out
    }
}
