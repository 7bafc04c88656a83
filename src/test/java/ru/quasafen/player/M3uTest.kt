/*
 * Tests M3uParser on inline playlist text and M3uRepository downloading from a local server. Each
 * expected Channel spells out the parsed fields, so a change in attribute, option or validation
 * handling shows up as an unequal list or message.
 */
package ru.quasafen.player

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class M3uTest {
    private val server = Server()

    @After
    fun stop() = server.web.shutdown()

    @Test
    fun parserReadsQuotedAndBareAttributesAndFallsBackOnLogoAndName() {
        // Attribute names match regardless of case, and values may be double-quoted, single-quoted
        // or bare; commas inside quotes do not split. The bare logo attribute supplies the logo.
        // The name is what follows the last comma, so "Первый, канал" yields "канал", and an empty
        // name falls back to "Channel".
        val list = M3uParser().parse(
            """
            #EXTM3U
            #EXTINF:-1 TVG-ID="one" tvg-name='Один, HD' logo=http://l.test/1.png group-title="A, B",Первый, канал
            http://s.test/one
            #EXTINF:-1 tvg-id=two,
            http://s.test/two
            """.trimIndent()
        )
        assertEquals(
            listOf(
                Channel("канал", "http://s.test/one", "http://l.test/1.png", "A, B", "one", "Один, HD"),
                Channel("Channel", "http://s.test/two", tvgId = "two")
            ),
            list
        )
    }

    @Test
    fun parserTakesVlcOptionsUpToTheUrlAndDropsEntriesWithoutOne() {
        val list = M3uParser().parse(
            """
            #EXTINF:-1,No URL
            #EXTINF:-1,Two
            #EXTVLCOPT:http-user-agent=First
            #EXTGRP:News

            #EXTVLCOPT:http-user-agent=Second
            #EXTVLCOPT:http-user-agent=
            #EXTVLCOPT:http-referer=http://r.test/
            http://s.test/a b
            #EXTINF:-1,Last
            """.trimIndent()
        )
        // "No URL" and "Last" are dropped because no URL follows them. For "Two", the later user
        // agent "Second" replaces "First" but the empty one does not, and the #EXTGRP line and the
        // blank line are passed over. The space inside the URL is removed.
        assertEquals(listOf(Channel("Two", "http://s.test/ab", userAgent = "Second", referrer = "http://r.test/")), list)
    }

    private fun fetch(body: MockResponse): Result<String> {
        server.routes["/p.m3u"] = { body }
        return runBlocking { runCatching { M3uRepository().fetch(server.url("/p.m3u")) } }
    }

    @Test
    fun repositoryRefusesHttpErrorsAndNonPlaylistsButTakesALeadingBom() {
        assertEquals("HTTP 404", fetch(MockResponse().setResponseCode(404)).exceptionOrNull()?.message)

        val page = MockResponse().setHeader("Content-Type", "text/html").setBody("<html>\n<body>" + "x".repeat(300))
        val refused = fetch(page).exceptionOrNull()!!.message!!
        assertTrue(refused, refused.startsWith("Not an M3U playlist (got: text/html). Preview: <html> <body>xx"))
        // The preview turns the newline into a space and is cut to 180 characters of the
        // 313-character body.
        assertEquals("Not an M3U playlist (got: text/html). Preview: ".length + 180, refused.length)

        // Leading whitespace, a byte order mark and a lowercase header are all accepted, and the
        // text comes back unchanged.
        val withBom = " \n\uFEFF#extm3u\n#EXTINF:-1,A\nhttp://s.test/a\n"
        assertEquals(withBom, fetch(MockResponse().setBody(withBom)).getOrThrow())
    }
}
