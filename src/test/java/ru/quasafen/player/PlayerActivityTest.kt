/*
 * Robolectric tests that start PlayerActivity from intents holding an encoded channel list or a
 * single address. They check which engine gets the stream: a player attached to the VLC layout, or
 * a media item in ExoPlayer. They also check the shown title, what Prefs remembers, swipes, the
 * channel sheet, back presses and the overlay timer. Streams come from a local Server whose routes
 * each test fills in, and the server is shut down after each test.
 */
package ru.quasafen.player

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.videolan.libvlc.util.VLCVideoLayout
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    /**
     * JUnit makes a new test-class instance for each test, so each test gets its own server and an
     * empty route map.
     */
    private val server = Server()

    @After
    fun stop() = server.web.shutdown()

    /** A channel whose stream never answers, so ExoPlayer neither plays nor fails during the test. */
    private fun quiet(name: String, path: String = "/live/$name"): Channel {
        // Routes are keyed by path alone, so two quiet channels with the same name share one
        // route.
        server.routes[path] = { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        // The tests rely on the tvgId "<name>.id", such as "b.id", being accepted as a stable_id
        // and stored as the last channel id.
        return Channel(name, server.url(path), tvgId = "$name.id")
    }

    /**
     * Extras are only added when not null, so start(list) leaves the choice of channel to the
     * activity and what Prefs remembers.
     */
    private fun start(channels: List<Channel>, index: Int? = null, stableId: String? = null): ActivityController<PlayerActivity> {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("channels_json", PlayerActivity.ChannelJson.encode(channels))
        index?.let { intent.putExtra("index", it) }
        stableId?.let { intent.putExtra("stable_id", it) }
        // setup() takes the activity through create, start, resume and visible, so playback has
        // already been started when this returns.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    /**
     * Null when no VLC player is attached to the layout; the tests read a non-null value as "VLC
     * is playing this channel".
     */
    private val PlayerActivity.vlc get() = findViewById<VLCVideoLayout>(R.id.vlcVideo).player
    /**
     * Null when ExoPlayer has no player or no current item.
     */
    private val PlayerActivity.exoUri get() = findViewById<PlayerView>(R.id.playerView).player?.currentMediaItem?.localConfiguration?.uri?.toString()
    private val PlayerActivity.shownTitle get() = findViewById<TextView>(R.id.title).text.toString()

    @Test
    fun playsTheNamedChannelRemembersItAndResumesItWhenNoneIsNamed() {
        // This channel has no tvgId and a udp address, which the test expects to go to VLC rather
        // than ExoPlayer.
        val udp = Channel("Мультикаст", "udp://@239.1.1.1:1234")
        val list = listOf(quiet("a"), udp, quiet("b"))
        // Remembering "a" beforehand shows that a named channel wins over the remembered one.
        Prefs.setLastChannel(app, "a.id", "a", list[0].streamUrl)

        val first = start(list, index = 1, stableId = udp.stableId).get()
        assertEquals("udp://@239.1.1.1:1234", first.vlc!!.media.uri.toString())
        assertEquals("Мультикаст", first.shownTitle)
        assertEquals(udp.stableId, Prefs.getLastChannelId(app))

        val second = start(list, index = 2, stableId = "b.id").get()
        assertEquals(list[2].streamUrl, second.exoUri)
        assertEquals("b.id", Prefs.getLastChannelId(app))

        // With nothing named, the activity resumes "b", the channel stored by the previous start,
        // not the "a" set at the beginning.
        val resumed = start(list).get()
        assertEquals(list[2].streamUrl, resumed.exoUri)
        assertEquals("b", resumed.shownTitle)
    }

    @Test
    fun exoPlayerFailureFallsBackToVlcWithTheFailingStream() {
        // Neither path has a route, so the server answers 404 and ExoPlayer fails on both.
        val list = listOf(Channel("a", server.url("/missing/a.m3u8")), Channel("b", server.url("/missing/b.ts")))
        val a = start(list, index = 0).get()
        // ExoPlayer fails on its own loader threads, so the main looper is run in real time until
        // the fallback shows up.
        waitFor("VLC with a") { a.vlc?.media?.uri?.toString() == list[0].streamUrl }
        a.nextChannel()
        // Switching detaches the old VLC player at once, before b's own failure has arrived.
        assertNull(a.vlc)
        waitFor("VLC with b") { a.vlc?.media?.uri?.toString() == list[1].streamUrl }
    }

    @Test
    fun vlcStopsWhenExoPlayerTakesOverAndWhenTheScreenStopsThenPlaysAgainOnReturn() {
        val list = listOf(Channel("udp", "udp://@239.1.1.1:1234"), quiet("b"))
        val controller = start(list, index = 0)
        val a = controller.get()
        // The reference is kept because a.vlc turns null or changes once another channel is shown.
        val first = a.vlc!!
        assertTrue(first.playing)
        a.nextChannel()
        assertFalse(first.playing)
        a.prevChannel()
        val second = a.vlc!!
        assertTrue(second.playing)
        // Stopping the screen must stop the attached VLC player; restart and resume must bring
        // back a playing player on the same address.
        controller.pause().stop()
        assertFalse(second.playing)
        controller.restart().resume()
        assertEquals("udp://@239.1.1.1:1234", a.vlc?.takeIf { it.playing }?.media?.uri?.toString())
    }

    /**
     * Three touch events 10 ms apart at x = 100, moving from y = 300 to 300 + dy. A negative dy is
     * an upward swipe.
     */
    private fun fling(a: PlayerActivity, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val view = a.findViewById<View>(R.id.playerView)
        listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to dy / 2, MotionEvent.ACTION_UP to dy)
            .forEachIndexed { i, (action, y) -> view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, 100f, 300f + y, 0)) }
        // Runs the work the gesture posted, so the channel switch has happened before the caller
        // asserts.
        idle()
    }

    @Test
    fun flingsSwitchClampedSheetPicksAndBackUnwinds() {
        val list = listOf(quiet("a"), quiet("b"), quiet("c"))
        // Starts on "b". Two upward swipes reach "c" and then stay there, so switching stops at
        // the list end rather than wrapping. A downward swipe returns to "b".
        val a = start(list, index = 1).get()
        fling(a, -200f)
        assertEquals("c", a.shownTitle)
        fling(a, -200f)
        assertEquals("c", a.shownTitle)
        fling(a, 200f)
        assertEquals("b", a.shownTitle)

        val sheet = BottomSheetBehavior.from(a.findViewById<View>(R.id.bottomSheet))
        a.findViewById<View>(R.id.btnChannels).performClick()
        idle()
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, sheet.state)
        // While the sheet is half open, a swipe on the player does not switch channel.
        fling(a, 200f)
        assertEquals("b", a.shownTitle)
        a.findViewById<View>(R.id.btnCloseSheet).performClick()
        idle()
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)

        a.findViewById<View>(R.id.btnFullscreen).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // In fullscreen, back presses unwind one step at a time. The first closes the sheet, the
        // second leaves landscape, and only the third finishes the activity.
        a.findViewById<View>(R.id.btnChannels).performClick()
        idle()
        back(a)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.state)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        back(a)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
        assertFalse(a.isFinishing)
        back(a)
        assertTrue(a.isFinishing)
    }

    /**
     * Sends both halves of a key press, as a real back key does.
     */
    private fun back(a: PlayerActivity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    @Test
    fun overlayButtonsHideAfterThreeSecondsAndComeBackOnTouchOrKey() {
        val a = start(listOf(quiet("a"))).get()
        val buttons = listOf(a.findViewById<View>(R.id.btnFullscreen), a.findViewById<View>(R.id.btnChannels))
        // Moves the main looper clock 3000 ms ahead; by then both buttons must be gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        assertEquals(listOf(View.GONE, View.GONE), buttons.map { it.visibility })
        // The key shows the buttons without any idling, so they come back synchronously on the
        // event.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), buttons.map { it.visibility })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
        // A touch down at (1, 1) brings them back too, after they hid a second time.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), buttons.map { it.visibility })
    }

    @Test
    fun singleUrlPlaysAloneWithVlcOrExoPlayerByItsAddress() {
        // For the /stream/ addresses, the choice of engine depends only on the address after
        // /stream/. The uppercase "UDP" scheme must still go to VLC. None of these vlc-list paths
        // has a route; the test only checks which engine was given the address.
        val vlc = listOf("UDP://@239.1.1.1:1234", server.url("/mediaoperator/ch1"), server.url("/stream/239.0.0.5:1234"))
        val exo = listOf(quiet("plain").streamUrl, quiet("unicast", "/stream/223.1.1.1:1234").streamUrl)
        for (url in vlc + exo) {
            // Uses the "url" and "name" extras instead of a channel list; the address must still
            // be stored as the last channel URL.
            val intent = Intent(app, PlayerActivity::class.java).putExtra("url", url).putExtra("name", "Один")
            val a = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
            assertEquals(url, if (url in vlc) a.vlc?.media?.uri?.toString() else a.exoUri)
            assertEquals("Один", a.shownTitle)
            assertEquals(url, Prefs.getLastChannelUrl(app))
        }
    }
}
