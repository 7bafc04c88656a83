/*
 * Downloads a playlist over HTTP on the IO dispatcher and returns its raw text only after checking
 * that it begins with the #EXTM3U header. Every failure surfaces as an IllegalStateException
 * thrown by error().
 */
package ru.quasafen.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.io.use

class M3uRepository(
    private val client: OkHttpClient = OkHttpClient()
) {
    suspend fun fetch(url: String): String = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
            )
            .header(
                "Accept",
                "audio/x-mpegurl, application/x-mpegURL, application/vnd.apple.mpegurl, text/plain, */*"
            )
            .build()

        // use closes the response on both the success and error paths, so an error thrown inside
        // still releases the connection.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) error("HTTP ${resp.code}")

            val body = resp.body?.string() ?: error("Empty body")
            // The header check skips leading whitespace and a byte-order mark, but the untrimmed
            // body is what gets returned.
            val trimmed = body.trimStart().removePrefix("\uFEFF").trimStart()

            if (!trimmed.startsWith("#EXTM3U", ignoreCase = true)) {
                // Line breaks are flattened so the 180-character preview fits on a single line of
                // the error message.
                val preview = trimmed.take(180).replace("\n", " ").replace("\r", " ")
                val ct = resp.header("content-type")
                error("Not an M3U playlist (got: ${ct ?: "unknown"}). Preview: $preview")
            }

            body
        }
    }
}
