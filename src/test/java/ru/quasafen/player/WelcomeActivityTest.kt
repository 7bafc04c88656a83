/*
 * Robolectric tests of the launcher activity named in the manifest. On a phone it opens
 * MobileMainActivity after a delay and finishes. With the television qualifier, the confirm key
 * opens MainActivity at once, and the delay then starts nothing more.
 */
package ru.quasafen.player

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    /**
     * The activity class is read from the package's launch intent, so the test follows whichever
     * activity the manifest marks as launcher.
     */
    private fun launcher(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun phoneOpensMobileMainAfterTheDelay() {
        val splash = launcher()
        // Nothing has started at 1700 ms, while MobileMainActivity has started by 1800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_700))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MobileMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    @Config(qualifiers = "television")
    fun televisionOpensMainAtOnceOnConfirmKey() {
        val splash = launcher()
        // The key is handled at once, without running the looper.
        splash.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // After the delay has passed, no further activity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        assertNull(shadowOf(splash).nextStartedActivity)
    }
}
