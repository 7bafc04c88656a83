/*
 * Drives the television MainActivity against a local server fed with a four-channel playlist and
 * guide, using clicks, long clicks and key events. Playback is checked on the VLC player inside
 * vlcContainer: which URI and options it got, and whether it plays across the activity's stop and
 * restart. Zapping with wrap-around, the right panel, the favourites filter and the settings
 * dialog are covered as well.
 */
package ru.quasafen.player

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.videolan.libvlc.util.VLCVideoLayout
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class MainActivityTest {
    private val server = Server()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var a: MainActivity

    @Before
    fun launch() {
        feed(server)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        a = controller.get()
        // Waiting for guide text in the first row means both the playlist and the guide have
        // loaded before any test begins.
        waitFor("the guide") { rows(list).size == 4 && rows(list)[0].contains("Сейчас: Утро") }
    }

    @After
    fun stop() = server.web.shutdown()

    private val list get() = a.findViewById<RecyclerView>(R.id.recycler)
    private val panel get() = a.findViewById<View>(R.id.rightPane)
    /**
     * The player is read from the first child of vlcContainer, which must be a VLCVideoLayout by
     * the time a channel has been clicked.
     */
    private val vlc get() = (a.findViewById<FrameLayout>(R.id.vlcContainer).getChildAt(0) as VLCVideoLayout).player!!
    private fun key(code: Int) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun clickPlaysWithVlcAndItsOptionsThenHidesThePanelAndVlcStopsWhileTheScreenIsAway() {
        list.getChildAt(1).performClick()
        assertEquals(server.url("/live/two.m3u8"), vlc.media.uri.toString())
        assertTrue(vlc.playing)
        // The channel's user agent and referrer reach VLC as media options.
        assertTrue(vlc.media.options.containsAll(listOf(":http-user-agent=SampleAgent/1.0", ":http-referrer=http://referrer.test/")))
        val name = a.findViewById<TextView>(R.id.txtNowPlaying)
        assertEquals("Новости 24", name.text)
        assertEquals(View.VISIBLE, name.visibility)
        // After 1.5 s the name overlay and the channel panel are both hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertEquals(View.GONE, name.visibility)
        assertEquals(View.GONE, panel.visibility)

        // Stopping the screen stops VLC playing, and restart plus resume starts it again.
        controller.pause().stop()
        assertFalse(vlc.playing)
        controller.restart().resume()
        assertTrue(vlc.playing)
    }

    @Test
    fun keysZapWithWrapAroundAndMoveThePanel() {
        list.getChildAt(3).performClick()
        assertEquals("udp://@239.1.1.1:1234", vlc.media.uri.toString())
        assertTrue(vlc.media.options.contains(":http-user-agent=VLC/3.0.20 LibVLC/3.0.20"))
        // Starting from the last row (index 3), DPAD_DOWN wraps to index 0 (one.m3u8) and
        // CHANNEL_UP wraps back to index 3. DPAD_UP then steps to index 2 (kino.m3u8).
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(server.url("/live/one.m3u8"), vlc.media.uri.toString())
        assertTrue(key(KeyEvent.KEYCODE_CHANNEL_UP))
        assertEquals("udp://@239.1.1.1:1234", vlc.media.uri.toString())
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(server.url("/live/kino.m3u8"), vlc.media.uri.toString())

        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(View.VISIBLE, panel.visibility)
        // With the panel shown, DPAD_DOWN no longer changes the channel, and the stream stays on
        // kino.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(server.url("/live/kino.m3u8"), vlc.media.uri.toString())
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(View.GONE, panel.visibility)

        val hide = a.findViewById<Button>(R.id.btnHide)
        // The button's label follows the panel: it offers to show the panel while it is hidden and
        // to hide it once shown.
        assertEquals("Показать панель", hide.text)
        hide.performClick()
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals("Скрыть панель", hide.text)
    }

    @Test
    fun favouritesOnlyAndSettingsFromMenuKey() {
        // A long press marks the first channel. Turning on the favourites filter then leaves only
        // that row, and the setting is saved in Prefs.
        list.getChildAt(0).performLongClick()
        a.findViewById<Button>(R.id.btnFav).performClick()
        assertEquals(listOf("1. Первый | Сейчас: Утро • Далее: Фильм"), rows(list))
        assertTrue(Prefs.isFavoritesOnly(app))

        // MENU opens the settings dialog with the saved playlist address filled in.
        assertTrue(key(KeyEvent.KEYCODE_MENU))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(server.url("/list.m3u"), dialog.findViewById<EditText>(R.id.etPlaylistUrl)!!.text.toString())
        assertNotNull(dialog.findViewById<EditText>(R.id.etEpgUrl))
    }
}
