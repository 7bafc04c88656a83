package ru.quasafen.player

import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Обогащение каналов данными из iptv-org public API:
 *  - logos.json   → tvg-id → URL логотипа
 *  - streams.json → tvg-id → user_agent / referrer
 *
 * Ответы кэшируются в папке кэша (по умолчанию на 7 дней).
 */
class IptvOrgApi(
    private val okHttp: OkHttpClient,
    private val cacheDir: File
) {
    private val logosUrl = "https://iptv-org.github.io/api/logos.json"
    private val streamsUrl = "https://iptv-org.github.io/api/streams.json"

    /** tvg-id → URL логотипа; первый найденный заменяется только логотипом предпочтительного формата. */
    fun loadLogos(maxAgeMs: Long = 7L * 24 * 3600_000): Map<String, String> {
        val json = fetchCached("logos.json", logosUrl, maxAgeMs) ?: return emptyMap()
        val arr = JSONArray(json)
        val map = LinkedHashMap<String, String>()
        val preferFormats = listOf("PNG", "JPEG", "JPG", "WEBP", "GIF", "AVIF", "APNG")
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("channel", "")
            if (id.isBlank()) continue
            val url = obj.optString("url", "")
            if (url.isBlank()) continue
            val fmt = obj.optString("format", "").uppercase()
            // Берём первый логотип; заменяем, только если в его URL нет предпочтительного формата, а у нового формат предпочтительный.
            val prev = map[id]
            if (prev == null) {
                map[id] = url
            } else {
                // The check reads the stored URL, not its format field, case-insensitively. A
                // "logo.svg" URL is replaced by a later PNG entry, but any URL containing "png"
                // anywhere is kept.
                val prevPreferred = preferFormats.any { prev.contains(it, true) }
                val newPreferred = preferFormats.contains(fmt)
                if (!prevPreferred && newPreferred) map[id] = url
            }
        }
        return map
    }

    /** tvg-id → пара (user-agent, referrer) из первого стрима, где задан хотя бы один из них. */
    fun loadHttpHints(maxAgeMs: Long = 7L * 24 * 3600_000): Map<String, Pair<String?, String?>> {
        val json = fetchCached("streams.json", streamsUrl, maxAgeMs) ?: return emptyMap()
        val arr = JSONArray(json)
        val map = LinkedHashMap<String, Pair<String?, String?>>()
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val id = obj.optString("channel", "")
            if (id.isBlank()) continue
            // JSON null counts as missing, like a blank value (optString would give "null").
            val ua = obj.optString("user_agent", "").takeUnless { it.isBlank() || obj.isNull("user_agent") }
            val ref = obj.optString("referrer", "").takeUnless { it.isBlank() || obj.isNull("referrer") }
            if (ua != null || ref != null) {
                // putIfAbsent keeps the first stream that has a hint, so later streams for the
                // same id are ignored.
                map.putIfAbsent(id, ua to ref)
            }
        }
        return map
    }

    /** Возвращает копии каналов с применёнными logoUrl/userAgent/referrer (iptv-org). */
    fun enrichChannels(channels: List<Channel>): List<Channel> {
        val logos = loadLogos()
        val hints = loadHttpHints()
        if (logos.isEmpty() && hints.isEmpty()) return channels
        return channels.map { ch ->
            val id = ch.tvgId?.takeIf { it.isNotBlank() }
            // Values already set on the channel win; only nulls are filled.
            val logo = ch.logoUrl ?: id?.let { logos[it] }
            val (ua, ref) = id?.let { hints[it] } ?: (null to null)
            val outUa = ch.userAgent ?: ua
            val outRef = ch.referrer ?: ref
            // An unchanged channel is returned as the same instance.
            if (logo != ch.logoUrl || outUa != ch.userAgent || outRef != ch.referrer) {
                ch.copy(logoUrl = logo, userAgent = outUa, referrer = outRef)
            } else ch
        }
    }

    private fun fetchCached(name: String, url: String, maxAgeMs: Long): String? {
        val file = File(cacheDir, name)
        // Freshness comes from the file's mtime. The default 7L * 24 * 3600_000 is 604,800,000 ms.
        // A stale file is never used as a fallback when the network fails.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() < maxAgeMs) {
            // A read error yields null, so the caller returns an empty map and does not go to the
            // network.
            return runCatching { file.readText() }.getOrNull()
        }
        val req = Request.Builder().url(url).build()
        val text = runCatching {
            // A non-2xx response or an exception yields null, and nothing is written to the cache.
            okHttp.newCall(req).execute().use { if (!it.isSuccessful) null else it.body?.string() }
        }.getOrNull() ?: return null
        // A failed cache write is ignored; the fetched text is still returned.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(text)
        }
        return text
    }

    data class Extra(
        val logoUrl: String? = null,
        val userAgent: String? = null,
        val referrer: String? = null
    )
}
