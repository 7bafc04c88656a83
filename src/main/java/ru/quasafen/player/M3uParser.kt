/*
 * Turns M3U playlist text into Channel entries. Each #EXTINF line supplies attributes through
 * parseAttr. The directive lines after it supply the user agent and referrer. The next
 * non-directive line becomes the stream URL.
 */
package ru.quasafen.player

class M3uParser {
    fun parse(m3u: String): List<Channel> {
        // Blank lines are dropped, so a blank line between #EXTINF and its URL still pairs them.
        val lines = m3u.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val out = ArrayList<Channel>()

        var i = 0
        while (i < lines.size) {
            val line = lines[i]

            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // Only the text after the last comma is kept, so a title containing commas keeps
                // just its final part; an empty title becomes "Channel".
                val name = line.substringAfterLast(",").trim().ifEmpty { "Channel" }

                val logo = parseAttr(line, "tvg-logo")
                    ?: parseAttr(line, "logo")
                    ?: parseAttr(line, "logo-url")
                    ?: parseAttr(line, "channel-logo")

                val group = parseAttr(line, "group-title")
                val tvgId = parseAttr(line, "tvg-id")
                val tvgName = parseAttr(line, "tvg-name")

                // читаем опции VLC
                var j = i + 1
                var ua: String? = null
                var ref: String? = null
                // All directive lines between #EXTINF and the URL are consumed, up to the next
                // #EXTINF. A later non-blank user agent or referrer overrides an earlier one.
                while (j < lines.size && lines[j].startsWith("#") && !lines[j].startsWith("#EXTINF", ignoreCase = true)) {
                    val l = lines[j]
                    if (l.startsWith("#EXTVLCOPT:", ignoreCase = true)) {
                        // Splits at the first colon, then at the first '=':
                        // #EXTVLCOPT:http-user-agent=Foo/1.0 gives key http-user-agent and value
                        // Foo/1.0.
                        val content = l.substringAfter(":", "")
                        val k = content.substringBefore("=", "").trim().lowercase()
                        val v = content.substringAfter("=", "").trim()
                        when (k) {
                            "http-user-agent" -> ua = v.ifBlank { ua }
                            "http-referrer", "http-referer" -> ref = v.ifBlank { ref }
                        }
                    }
                    j++
                }

                val urlLine = lines.getOrNull(j)
                // Null when another #EXTINF or the end of input follows; then only i++ runs, and
                // that #EXTINF starts its own entry. Spaces inside the URL are removed.
                val url = urlLine?.takeIf { !it.startsWith("#") }?.replace(" ", "")

                if (url != null) {
                    out.add(
                        Channel(
                            name = name,
                            streamUrl = url,
                            logoUrl = logo,
                            group = group,
                            tvgId = tvgId,
                            tvgName = tvgName,
                            userAgent = ua,
                            referrer = ref
                        )
                    )
                    i = j + 1
                    continue
                }
            }
            // Lines outside an entry, such as a URL with no #EXTINF before it, are skipped.
            i++
        }
        return out
    }

    /**
     * Tries double quotes, then single quotes, then a bare value ending at whitespace or a comma:
     * tvg-id=abc.ru,Name yields abc.ru. An empty quoted value yields "", not null.
     */
    private fun parseAttr(line: String, name: String): String? {
        Regex("$name\\s*=\\s*\\\"(.*?)\\\"", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1)?.let { return it }
        Regex("$name\\s*=\\s*'(.*?)'", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1)?.let { return it }
        Regex("$name\\s*=\\s*([^\\s,]+)", RegexOption.IGNORE_CASE).find(line)?.groupValues?.getOrNull(1)?.let { return it }
        return null
    }
}
