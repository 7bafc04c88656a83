/*
 * Streams an XMLTV guide through a pull parser and reduces it to, per channel id, the title of the
 * programme airing now and the title of the first future programme encountered. A programme's
 * channel and times come from its start tag and its title from text inside its title element. The
 * decision is made at its end tag, after which the per-programme state is reset. A channel appears
 * in the result if it has either a current or an upcoming title.
 */
package ru.quasafen.player

import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class XmlTvParser {

    /**
     * XMLTV даты бывают в формате:
     * 20231112114500 +0300
     * Приводим к UTC millis.
     */
    private val df = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply {
        // The offset inside each value decides the instant, so 20231112114500 +0300 parses to
        // 08:45 UTC, and getTime yields epoch millis either way.
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun parseNowNext(
        input: InputStream,
        nowUtcMillis: Long = System.currentTimeMillis()
    ): Map<String, EpgNowNext> {

        // channelId -> title
        val nowByChannel = HashMap<String, String>()
        val nextByChannel = HashMap<String, String>()

        val factory = XmlPullParserFactory.newInstance()
        // With namespaces off, tag names are matched exactly as written, such as "programme" and
        // "title".
        factory.isNamespaceAware = false
        val parser = factory.newPullParser()
        parser.setInput(input, "UTF-8")

        var event = parser.eventType

        var currentChannel: String? = null
        var currentStart = 0L
        var currentStop = 0L
        var currentTitle: String? = null

        var inProgramme = false
        var inTitle = false

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> {
                    when (parser.name) {
                        "programme" -> {
                            inProgramme = true
                            currentChannel = parser.getAttributeValue(null, "channel")
                            currentStart = parseTime(parser.getAttributeValue(null, "start"))
                            currentStop = parseTime(parser.getAttributeValue(null, "stop"))
                            currentTitle = null
                        }
                        "title" -> {
                            // Title tags outside a programme are ignored.
                            if (inProgramme) inTitle = true
                        }
                    }
                }

                XmlPullParser.TEXT -> {
                    if (inProgramme && inTitle) {
                        val t = parser.text?.trim()
                        // Whitespace-only text between tags does not overwrite a captured title.
                        // With several title elements, the last non-blank one wins.
                        if (!t.isNullOrEmpty()) currentTitle = t
                    }
                }

                XmlPullParser.END_TAG -> {
                    when (parser.name) {
                        "title" -> inTitle = false
                        "programme" -> {
                            inProgramme = false

                            val chId = currentChannel
                            val title = currentTitle

                            // A programme with no channel, no title, or a start or stop that
                            // failed to parse to 0 is dropped. Past programmes match neither
                            // branch below.
                            if (chId != null && !title.isNullOrBlank() && currentStart > 0 && currentStop > 0) {
                                // Both bounds are inclusive, so a programme ending exactly at now
                                // still counts as current.
                                if (currentStart <= nowUtcMillis && nowUtcMillis <= currentStop) {
                                    // NOW
                                    if (!nowByChannel.containsKey(chId)) {
                                        nowByChannel[chId] = title
                                    }
                                } else if (currentStart > nowUtcMillis) {
                                    // NEXT (первая встреченная будущая)
                                    if (!nextByChannel.containsKey(chId)) {
                                        // The first future programme in document order is kept,
                                        // not the one with the smallest start. It is the real next
                                        // show only when the guide lists each channel's programmes
                                        // chronologically.
                                        nextByChannel[chId] = title
                                    }
                                }
                            }

                            // Resetting here keeps a programme's values from leaking into the next
                            // one if that one lacks an attribute.
                            currentChannel = null
                            currentStart = 0L
                            currentStop = 0L
                            currentTitle = null
                        }
                    }
                }
            }

            event = parser.next()
        }

        // объединяем ключи
        val res = HashMap<String, EpgNowNext>()
        // The union of both maps' keys lets a channel with only a next title, or only a now title,
        // still get an entry with the other field null.
        val keys = HashSet<String>()
        keys.addAll(nowByChannel.keys)
        keys.addAll(nextByChannel.keys)

        for (k in keys) {
            res[k] = EpgNowNext(
                nowTitle = nowByChannel[k],
                nextTitle = nextByChannel[k]
            )
        }

        return res
    }

    private fun parseTime(value: String?): Long {
        if (value.isNullOrBlank()) return 0L
        return try {
            // A missing or unparseable value becomes 0, which the end-tag check treats as invalid.
            df.parse(value.trim())?.time ?: 0L
        } catch (_: Throwable) {
            0L
        }
    }
}
