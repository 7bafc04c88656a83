/*
 * Shows a splash screen for 1.8 seconds, or until a select or enter key is pressed. It then opens
 * the TV or the phone main screen depending on the device's UI mode and finishes itself.
 */
package ru.quasafen.player

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity

class WelcomeActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Guards goNext so that the timer and a key press together start the next screen only once.
     */
    private var started = false

    private val goRunnable = Runnable { goNext() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        handler.postDelayed(goRunnable, 1_800L)
    }

    override fun onDestroy() {
        // Removing the pending callback keeps a destroyed activity from starting the main screen
        // later.
        handler.removeCallbacks(goRunnable)
        super.onDestroy()
    }

    private fun goNext() {
        if (started) return
        started = true

        // UI_MODE_TYPE_MASK isolates the device-type bits from the night-mode and other flags
        // packed into uiMode.
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION

        val mainCls = if (isTv) MainActivity::class.java else MobileMainActivity::class.java
        startActivity(Intent(this, mainCls))
        finish()
    }

    // пропуск приветствия кнопкой пульта/клавиатуры
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                goNext()
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }
}
