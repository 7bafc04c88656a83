/*
 * Downloads a programme guide on the IO dispatcher and returns it as a readable stream. The whole
 * body is read into memory and the response is closed before returning, so the caller has no
 * network cleanup to do.
 */
package ru.quasafen.player

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class EpgRepository(private val client: OkHttpClient = OkHttpClient()) {
    suspend fun fetchStream(url: String): InputStream = withContext(Dispatchers.IO) {
        val resp = client.newCall(Request.Builder().url(url).build()).execute()
        // A non-success status throws IllegalStateException carrying the code, e.g. "HTTP 404".
        if (!resp.isSuccessful) {
            resp.close()
            error("HTTP ${resp.code}")
        }
        val bytes = resp.body?.bytes()
        resp.close()
        checkNotNull(bytes) { "Empty body" }
        val bis = ByteArrayInputStream(bytes)
        // сжатые программы (.gz) распаковываем на лету
        if (url.endsWith(".gz", ignoreCase = true)) GZIPInputStream(bis) else bis
    }
}
