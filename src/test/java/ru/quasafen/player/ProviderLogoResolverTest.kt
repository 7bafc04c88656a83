/*
 * Tests ProviderLogoResolver, which probes image paths on the playlist's server, built from a slug
 * of the channel name. It keeps the first answer with an acceptable type and caches both hits and
 * misses by stableId; the server's request count shows when no probing happens.
 */
package ru.quasafen.player

import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderLogoResolverTest {
    private val server = Server()
    private val resolver = ProviderLogoResolver(OkHttpClient())
    private val playlist get() = server.url("/lists/iptv.m3u")

    @After
    fun stop() = server.web.shutdown()

    private fun route(path: String, type: String?) {
        // The key is the encoded path because Server matches request.path, where Cyrillic letters
        // arrive percent-encoded. A null type sends no Content-Type header.
        server.routes[server.web.url(path).encodedPath] = { MockResponse().apply { type?.let { setHeader("Content-Type", it) } } }
    }

    private val requests get() = server.web.requestCount

    @Test
    fun probesPathsInOrderForTheSlugAndKeepsTheFirstImage() {
        // An HTML answer on a logo path is passed over. At the end of the test, an answer with no
        // Content-Type is accepted.
        route("/logos/первый-канал-hd.png", "text/html")
        route("/images/первый-канал-hd.jpg", "image/jpeg")
        route("/images/первый-канал-hd.jpeg", "image/jpeg")
        // Surrounding spaces and capitals give the slug "первый-канал-hd".
        val ch = Channel("  Первый Канал HD ", "http://s.test/1")
        val found = "http://${server.web.hostName}:${server.web.port}/images/первый-канал-hd.jpg"
        assertEquals(found, resolver.request(playlist, ch))
        assertEquals(27, requests)
        assertEquals(found, resolver.request(playlist, ch))
        assertEquals(found, resolver.getCached(ch.stableId))
        assertEquals(27, requests)

        route("/logos/channel.png", null)
        // A name with no usable letters probes the "channel" slug.
        assertEquals("http://${server.web.hostName}:${server.web.port}/logos/channel.png", resolver.request(playlist, Channel("!!!", "http://s.test/2")))
    }

    @Test
    fun aMissIsRememberedAndAnUnreadablePlaylistAddressProbesNothing() {
        val ch = Channel("News", "http://s.test/news")
        assertNull(resolver.request(playlist, ch))
        assertEquals(40, requests)
        assertNull(resolver.request(playlist, ch))
        assertNull(resolver.getCached(ch.stableId))
        assertEquals(40, requests)

        // An unparseable playlist address returns null without sending any request.
        assertNull(resolver.request("not a url", Channel("Other", "http://s.test/other")))
        assertEquals(40, requests)
    }
}
