package ru.quasafen.player

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

/** Runs the main looper, its clock going with the real one, until [cond] holds while the app's other threads work. */
fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idleFor(20)
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** A server on 127.0.0.1 that answers each path from [routes] (404 otherwise) and counts requests per path. */
class Server {
    val routes = mutableMapOf<String, () -> MockResponse>()
    val hits = mutableMapOf<String, Int>()
    val web = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path.orEmpty()
                synchronized(hits) { hits[path] = (hits[path] ?: 0) + 1 }
                return routes[path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    fun url(path: String) = web.url(path).toString()
    fun hits(path: String) = synchronized(hits) { hits[path] ?: 0 }
}

fun body(text: String) = { MockResponse().setBody(text) }

/** The sample playlist: tvg-id with logo, tvg-id with #EXTVLCOPT, tvg-name only, and a udp channel. */
fun playlist(s: Server) = """
    #EXTM3U
    #EXTINF:-1 tvg-id="one.ru" tvg-logo="${s.url("/img/one.png")}",Первый
    ${s.url("/live/one.m3u8")}
    #EXTINF:-1 tvg-id="two.ru" group-title="News",Новости 24
    #EXTVLCOPT:http-user-agent=SampleAgent/1.0
    #EXTVLCOPT:http-referrer=http://referrer.test/
    ${s.url("/live/two.m3u8")}
    #EXTINF:-1 tvg-name="Kino",Кино HD
    ${s.url("/live/kino.m3u8")}
    #EXTINF:-1,Мультикаст
    udp://@239.1.1.1:1234
""".trimIndent()

/** Serves the sample playlist and guide, and points the app's settings at them. */
fun feed(s: Server) {
    s.routes["/list.m3u"] = body(playlist(s))
    s.routes["/epg.xml"] = body(guide)
    Prefs.setPlaylistUrl(app, s.url("/list.m3u"))
    Prefs.setEpgUrl(app, s.url("/epg.xml"))
}

/** An XMLTV guide whose "now" and "next" programmes are current whenever the tests run. */
val guide = """
    <tv>
      <programme channel="one.ru" start="20000101000000 +0000" stop="20991231000000 +0000"><title>Утро</title></programme>
      <programme channel="one.ru" start="20991231000000 +0000" stop="21000101000000 +0000"><title>Фильм</title></programme>
      <programme channel="Kino" start="20991231000000 +0000" stop="21000101000000 +0000"><title>Премьера</title></programme>
    </tv>
""".trimIndent()

/** Each shown row of a channel list, as "name | EPG line". */
fun rows(list: RecyclerView): List<String> {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    return (0 until list.childCount).map { i ->
        val row = list.getChildAt(i)
        "${row.findViewById<TextView>(R.id.txtName).text} | ${row.findViewById<TextView>(R.id.txtEpg).text}"
    }
}
