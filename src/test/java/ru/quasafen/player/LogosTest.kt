/*
 * Covers how channel logos reach the screen. The first test drives MobileMainActivity against a
 * local server and reads each channel's logo from the channels_json extra sent to the player. It
 * checks a logo from the playlist, one from a cached catalogue and one found on the server, and
 * that all three survive filtering and a reload. The other two tests use IptvOrgLazyLogos
 * directly, with a cached catalogue or with a client that always fails.
 */
package ru.quasafen.player

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.MainScope
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class LogosTest {
    private val server = Server()

    @After
    fun stop() = server.web.shutdown()

    private fun logosJson(vararg entries: Pair<String, String>) =
        JSONArray(entries.map { (id, url) -> mapOf("channel" to id, "url" to url, "format" to "PNG") }).toString()

    /** The logo of each channel, as the player would get them from a tap on the first row. */
    private fun tappedLogos(a: MobileMainActivity): Map<String, String> {
        val list = a.findViewById<RecyclerView>(R.id.recycler)
        rows(list)
        list.getChildAt(0).performClick()
        val json = JSONArray(shadowOf(a).nextStartedActivity.getStringExtra("channels_json"))
        return (0 until json.length()).map { json.getJSONObject(it) }.associate { it.getString("name") to it.getString("logo") }
    }

    @Test
    fun missingLogosComeFromIptvOrgElseFromTheHostAndStayAfterFiltering() {
        server.routes["/list.m3u"] = body(
            """
            #EXTM3U
            #EXTINF:-1 tvg-id="a.id",Канал А
            ${server.url("/live/a")}
            #EXTINF:-1 tvg-id="b.id" tvg-logo="http://logos.test/own-b.png",Канал Б
            ${server.url("/live/b")}
            #EXTINF:-1,  Канал Три!
            ${server.url("/live/c")}
            """.trimIndent()
        )
        // The probe route is registered under the percent-encoded path, and it answers with an
        // image content type and no body.
        val probe = server.web.url("/logos/канал-три.png").encodedPath
        server.routes[probe] = { MockResponse().setHeader("Content-Type", "image/png") }
        Prefs.setPlaylistUrl(app, server.url("/list.m3u"))
        Prefs.setEpgUrl(app, "")
        File(app.cacheDir, "iptv_org_cache").mkdirs()
        File(app.cacheDir, "iptv_org_cache/iptv_org_logos.json")
            .writeText(logosJson("b.id" to "http://logos.test/iptv-b.png", "a.id" to "http://logos.test/iptv-a.png"))

        // This is the expected fallback for "  Канал Три!", which has neither a tvg id nor a logo.
        // It is a /logos/ path on the playlist's server, named after the trimmed, lowercased name
        // with the space as a hyphen and the "!" dropped.
        val found = "http://${server.web.hostName}:${server.web.port}/logos/канал-три.png"
        val a = Robolectric.buildActivity(MobileMainActivity::class.java).setup().visible().get()
        // Канал Б keeps its own tvg-logo even though the catalogue also lists b.id, while Канал А,
        // which has none, takes the catalogue's.
        val expected = mapOf(
            "Канал А" to "http://logos.test/iptv-a.png",
            "Канал Б" to "http://logos.test/own-b.png",
            "Канал Три!" to found
        )
        waitFor("the logos") { a.findViewById<View>(R.id.progress).visibility == View.GONE && tappedLogos(a) == expected }

        // Filtering by "три" leaves one row, and its logo is still the one found on the server.
        a.findViewById<EditText>(R.id.etSearch).setText("три")
        assertEquals(mapOf("Канал Три!" to found), tappedLogos(a))
        a.findViewById<EditText>(R.id.etSearch).setText("")
        assertEquals(expected, tappedLogos(a))
        // Refresh downloads the playlist again, and the logos must come out the same after the
        // list is rebuilt.
        a.findViewById<View>(R.id.btnRefresh).performClick()
        waitFor("the reload") { server.hits("/list.m3u") == 2 && a.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals(expected, tappedLogos(a))
    }

    @Test
    fun eachLogoRequestGetsItsOwnLogoAndARasterOneWinsOverAnEarlierSvg() {
        val dir = File(app.cacheDir, "lazy").apply { mkdirs() }
        // For "a" an SVG comes first and a PNG after it; for "b" the first PNG is kept.
        File(dir, "iptv_org_logos.json").writeText(
            """[{"channel":"b","url":"http://logos.test/b.png","format":"PNG"},
                {"channel":"a","url":"http://logos.test/a.svg","format":"SVG"},
                {"channel":"a","url":"http://logos.test/a.png","format":"PNG"},
                {"channel":"b","url":"http://logos.test/b-2.png","format":"PNG"}]"""
        )
        val logos = IptvOrgLazyLogos(OkHttpClient(), dir, MainScope())
        val got = mutableMapOf<String, String>()
        // The two requests go out back to back, each with its own callback, and the map proves
        // each callback got its own channel's URL.
        logos.request("a") { got["a"] = it }
        logos.request("b") { got["b"] = it }
        waitFor("both logos") { got.size == 2 }
        assertEquals(mapOf("a" to "http://logos.test/a.png", "b" to "http://logos.test/b.png"), got)
    }

    @Test
    fun aFailedDownloadIsTriedAgainOnlyOnTheNextRequest() {
        val calls = AtomicInteger()
        val failing = OkHttpClient.Builder().addInterceptor { calls.incrementAndGet(); throw IOException("offline") }.build()
        val logos = IptvOrgLazyLogos(failing, File(app.cacheDir, "offline"), MainScope())
        logos.request("a") { }
        waitFor("the download") { calls.get() > 0 }
        // The pause gives an automatic retry time to show up. The count must stay at one, and only
        // the next request for "a" downloads again.
        Thread.sleep(300)
        assertEquals(1, calls.get())
        logos.request("a") { }
        waitFor("the second download") { calls.get() == 2 }
    }
}
