package ru.quasafen.player

import android.util.JsonReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Лениво подставляет логотипы из iptv-org logos.json только для каналов,
 * которым запросили логотип.
 */
class IptvOrgLazyLogos(
    private val okHttp: OkHttpClient,
    private val cacheDir: File,
    private val scope: CoroutineScope,
) {
    private val logosUrl = "https://iptv-org.github.io/api/logos.json"

    // memory cache tvg-id -> url
    private val cache = ConcurrentHashMap<String, String>()
    // ожидающие запроса tvg-id (каналы, для которых сейчас нужны логотипы) -> их колбэк
    private val pending = ConcurrentHashMap<String, (String) -> Unit>()

    private var job: Job? = null
    private val isRunning = AtomicBoolean(false)

    // Предпочтительные форматы для растровых логотипов (не SVG).
    private val preferredFormats = setOf("PNG", "JPEG", "JPG", "WEBP", "GIF", "AVIF", "APNG")

    /** Попросить логотип для tvg-id. Вызов idempotent. */
    fun request(tvgId: String, onResolved: (String) -> Unit) {
        // A cache hit calls back at once on the caller's thread, while matches found by parsing
        // are delivered on Main.
        val cached = cache[tvgId]
        if (cached != null) {
            onResolved(cached)
            return
        }
        // Blank ids are never queued, and their callback is not invoked.
        if (tvgId.isBlank()) return
        pending[tvgId] = onResolved
        startIfNeeded()
    }

    private fun startIfNeeded() {
        // Only one download-and-parse runs at a time. Later requests just join pending, with their
        // own callbacks, and are picked up by this run or by the restart in finally.
        if (!isRunning.compareAndSet(false, true)) return
        job = scope.launch(Dispatchers.IO) {
            val asked = pending.keys.toSet()
            try {
                val cacheFile = File(cacheDir, "iptv_org_logos.json")
                openJsonReader(cacheFile).use { r ->
                    for ((tvgId, url) in parseLogos(r, asked)) {
                        cache[tvgId] = url
                        val onResolved = pending.remove(tvgId)
                        withContext(Dispatchers.Main) { onResolved?.invoke(url) }
                    }
                }
            } catch (e: Throwable) {
                // ошибки загрузки и разбора игнорируются
            } finally {
                // The flag is cleared before pending is checked, so the restart below, or a
                // concurrent request, can start the next run.
                isRunning.set(false)
                // Ids this run looked for and did not find wait for their next request, not for a
                // restart, which would otherwise repeat for ever.
                pending.keys.removeAll(asked)
                // если появились новые pending, запустить ещё раз
                if (pending.isNotEmpty()) startIfNeeded()
            }
        }
    }

    fun getCached(tvgId: String): String? = cache[tvgId]

    private fun openJsonReader(cacheFile: File): JsonReader {
        cacheFile.parentFile?.mkdirs()
        // The file copy is reused while younger than 7 days (7*24*3600*1000 = 604,800,000 ms). A
        // missing or older file triggers a download.
        val fresh = cacheFile.exists() && (System.currentTimeMillis() - cacheFile.lastModified() < 7L * 24 * 3600 * 1000)
        val input = if (fresh) cacheFile.inputStream() else {
            val req = Request.Builder().url(logosUrl).build()
            val resp = okHttp.newCall(req).execute()
            if (!resp.isSuccessful) {
                resp.close()
                error("logos.json HTTP ${resp.code}")
            }
            val bytes = resp.body?.bytes() ?: error("logos.json empty body")
            // If writing the cache file fails, the download is still parsed from memory.
            kotlin.runCatching { cacheFile.writeBytes(bytes) }
            ByteArrayInputStream(bytes)
        }
        return JsonReader(InputStreamReader(input))
    }

    private fun parseLogos(reader: JsonReader, asked: Set<String>): Map<String, String> {
        val found = HashMap<String, String>()
        reader.beginArray()
        while (reader.hasNext()) {
            var id: String? = null
            var url: String? = null
            var format: String? = null
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "channel" -> id = reader.nextString()
                    "url" -> url = reader.nextString()
                    "format" -> format = runCatching { reader.nextString() }.getOrElse { reader.skipValue(); null }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()

            // Only ids asked for when the run started match; each is reported after the whole list
            // is read, so a later raster entry can still replace an earlier vector one.
            if (!id.isNullOrBlank() && asked.contains(id) && !url.isNullOrBlank()) {
                val fmt = format.orEmpty().uppercase()
                // если уже найден, то обновим только если текущий не растровый, а новый — растровый
                val current = found[id]
                val isCurrentRaster = current?.let { u ->
                    preferredFormats.any { f -> u.contains(f, ignoreCase = true) }
                } ?: false
                val isNewRaster = preferredFormats.contains(fmt)
                if (current == null || (!isCurrentRaster && isNewRaster)) {
                    found[id] = url
                }
            }
        }
        reader.endArray()
        return found
    }
}
