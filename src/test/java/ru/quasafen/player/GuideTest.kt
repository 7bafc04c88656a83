/*
 * Checks the XMLTV path from both ends. XmlTvParser turns a document into one now-and-next pair
 * per channel. EpgRepository fetches a guide from a local test server, unpacking gzip where needed
 * and raising on error statuses.
 */
package ru.quasafen.player

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    private val server = Server()

    @After
    fun stop() = server.web.shutdown()

    /**
     * Builds one programme element with the start and stop strings inserted as given, so a missing
     * time offset can be tested.
     */
    private fun programme(ch: String, start: String, stop: String, title: String) =
        """<programme channel="$ch" start="$start" stop="$stop"><title>$title</title></programme>"""

    @Test
    fun nowIsTheFirstAiringAndNextTheFirstFutureInDocumentOrder() {
        // now = 2024-01-01 12:00 UTC
        val now = 1_704_110_400_000L
        // For "a", "Airing" at 15:00 +0300 is 12:00 UTC and is the first entry covering now, ahead
        // of "Second airing". "Later" at 14:00 is the first future entry in document order and
        // beats the earlier-starting "Sooner". "b" stops exactly at now and still counts as now.
        // "c" lacks an offset and "d" has a blank title, so neither appears, and a title outside
        // any programme is ignored.
        val xml = "<tv>" +
            programme("a", "20240101100000 +0000", "20240101110000 +0000", "Ended") +
            programme("a", "20240101140000 +0000", "20240101150000 +0000", "Later") +
            programme("a", "20240101150000 +0300", "20240101160000 +0300", "Airing") +
            programme("a", "20240101120000 +0000", "20240101130000 +0000", "Second airing") +
            programme("a", "20240101130000 +0000", "20240101140000 +0000", "Sooner") +
            programme("b", "20240101110000 +0000", "20240101120000 +0000", "Ends now") +
            programme("c", "20240101130000", "20240101140000", "No offset") +
            programme("d", "20240101130000 +0000", "20240101140000 +0000", " ") +
            "<title>Loose</title></tv>"
        val epg = XmlTvParser().parseNowNext(xml.byteInputStream(), now)
        assertEquals(mapOf("a" to EpgNowNext("Airing", "Later"), "b" to EpgNowNext("Ends now", null)), epg)
    }

    @Test
    fun repositoryUnpacksGzByItsAddressAndRefusesHttpErrors() {
        val xml = "<tv>" + programme("a", "20000101000000 +0000", "20991231000000 +0000", "Всегда") + "</tv>"
        val packed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xml.toByteArray()) } }.toByteArray()
        // The gzip bytes are served with no encoding header, so unpacking has to be chosen from
        // the .gz path.
        server.routes["/guide.xml.gz"] = { MockResponse().setBody(Buffer().write(packed)) }
        server.routes["/guide.xml"] = body(xml)
        val read = { path: String -> runBlocking { EpgRepository().fetchStream(server.url(path)).use { XmlTvParser().parseNowNext(it) } } }
        assertEquals(mapOf("a" to EpgNowNext("Всегда", null)), read("/guide.xml.gz"))
        assertEquals(mapOf("a" to EpgNowNext("Всегда", null)), read("/guide.xml"))
        // The unrouted path answers 404, which the repository reports as an exception with this
        // message.
        assertEquals("HTTP 404", runCatching { read("/missing.xml") }.exceptionOrNull()?.message)
    }
}
