package ru.quasafen.player

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: runs the app in its host, Robolectric, as Android would from the launcher, and prints the
 * screen it lands on. A runner, not a test (the README's test command leaves it out); it asserts nothing.
 *
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dplaylist=URL [-Depg=URL] [-Dtv=true]
 *
 * The playlist and EPG addresses are saved through Prefs first, as the settings dialog would; a fresh
 * stubs/logos.json is put in iptv-org's file cache.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("playlist")?.let { Prefs.setPlaylistUrl(app, it) }
        System.getProperty("epg")?.let { Prefs.setEpgUrl(app, it) }
        if (System.getProperty("tv") == "true") RuntimeEnvironment.setQualifiers("+television")
        File("stubs/logos.json").takeIf { it.exists() }
            ?.copyTo(File(app.cacheDir, "iptv_org_cache/iptv_org_logos.json"), overwrite = true)

        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen: Activity? = null
        // Android's part: each activity started is created and shown, until one starts no other.
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
                .setup().visible().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_800))
            intent = shadowOf(screen).nextStartedActivity
        }
        settle(screen!!)

        println("== ${screen.javaClass.simpleName}")
        val list = screen.findViewById<RecyclerView>(R.id.recycler)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println("${row.findViewById<TextView>(R.id.txtName).text}    ${row.findViewById<TextView>(R.id.txtEpg).text}")
        }
        val empty = screen.findViewById<TextView>(R.id.txtEmpty)
        if (empty.visibility == View.VISIBLE) println(empty.text)
    }

    /** Lets the playlist load, then the guide and the logos for about 2 s more. */
    private fun settle(screen: Activity) {
        val progress = screen.findViewById<View>(R.id.progress)
        var left = 20
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            if (progress.visibility != View.VISIBLE && --left == 0) return
            Thread.sleep(100)
        }
    }
}
