/*
 * Runs IptvOrgApi against JSON files placed directly in its cache directory. Its HTTP client
 * counts and then fails every request, so a zero count proves a result came from the cache alone.
 * One test checks how enrichChannels fills logos, user agents and referrers. The other checks
 * which logo wins per channel and that an aged cache file triggers a download.
 */
package ru.quasafen.player

import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class IptvOrgApiTest {
    private val dir = File(app.cacheDir, "iptv-org").apply { mkdirs() }
    private val calls = AtomicInteger()
    // iptv-org is not reachable here: a download only counts and fails.
    private val api = IptvOrgApi(OkHttpClient.Builder().addInterceptor { calls.incrementAndGet(); throw IOException("offline") }.build(), dir)

    /**
     * Writes the entries as a JSON array, one object per map, and returns the file so its age can
     * be changed later.
     */
    private fun cache(name: String, vararg entries: Map<String, String?>) =
        File(dir, name).apply { writeText(JSONArray(entries.map { JSONObject(it) }).toString()) }

    @Test
    fun enrichFillsOnlyWhatIsMissingAndKeepsUnchangedChannels() {
        cache("logos.json", mapOf("channel" to "a", "url" to "http://l.test/a.png", "format" to "PNG"), mapOf("channel" to "b", "url" to "http://l.test/b.png"))
        cache(
            "streams.json",
            mapOf("channel" to "a", "user_agent" to ""),
            mapOf("channel" to "a", "user_agent" to "AgentA", "referrer" to "http://r.test/a"),
            mapOf("channel" to "a", "user_agent" to "Later"),
            mapOf("channel" to "b", "user_agent" to "AgentB", "referrer" to "http://r.test/b"),
            mapOf("channel" to "d", "user_agent" to null, "referrer" to null),
            mapOf("channel" to "d", "user_agent" to "AgentD", "referrer" to null)
        )
        val a = Channel("A", "http://s.test/a", tvgId = "a")
        val b = Channel("B", "http://s.test/b", logoUrl = "http://own.test/b.png", tvgId = "b", userAgent = "Own", referrer = "http://own.test/")
        val c = Channel("C", "http://s.test/c")
        val d = Channel("D", "http://s.test/d", tvgId = "d")
        // For "a", the blank user agent of the first stream is passed over, and the first
        // non-blank one, "AgentA", wins along with its referrer, while "Later" is ignored. The
        // logo comes from logos.json. "b" already has a logo, an agent and a referrer, so the same
        // object comes back. "c" has no tvg id to look up.
        val out = api.enrichChannels(listOf(a, b, c, d))
        assertEquals(a.copy(logoUrl = "http://l.test/a.png", userAgent = "AgentA", referrer = "http://r.test/a"), out[0])
        assertSame(b, out[1])
        assertSame(c, out[2])
        // JSON null is missing, as blank is: the first stream of "d" has no hint.
        assertEquals(d.copy(userAgent = "AgentD"), out[3])
        assertEquals(0, calls.get())
    }

    @Test
    fun rasterLogosWinOverEarlierVectorOnesAndStaleCacheGoesToTheNetwork() {
        val logos = cache(
            "logos.json",
            mapOf("channel" to "x", "url" to "http://l.test/x.svg", "format" to "SVG"),
            mapOf("channel" to "x", "url" to "http://l.test/x-1.png", "format" to "png"),
            mapOf("channel" to "x", "url" to "http://l.test/x-2.png", "format" to "PNG"),
            mapOf("channel" to "y", "url" to "http://l.test/y.png"),
            mapOf("channel" to "y", "url" to "http://l.test/y-2.webp", "format" to "WEBP")
        )
        // For x the SVG comes first, but the first raster entry wins, and "png" matches regardless
        // of case. For y the first entry has no format and is still kept over the later WEBP.
        assertEquals(mapOf("x" to "http://l.test/x-1.png", "y" to "http://l.test/y.png"), api.loadLogos())
        assertEquals(0, calls.get())

        // Dates the file eight days back. The loader then treats it as stale, tries the network
        // once, and returns no logos when that fails.
        logos.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600_000)
        assertEquals(emptyMap<String, String>(), api.loadLogos())
        assertEquals(1, calls.get())
        val list = listOf(Channel("X", "http://s.test/x", tvgId = "x"))
        // With no logo data to apply, the very same list instance is returned.
        assertSame(list, api.enrichChannels(list))
    }
}
