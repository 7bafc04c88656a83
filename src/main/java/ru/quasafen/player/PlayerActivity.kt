/*
 * Plays IPTV channels full screen, choosing ExoPlayer or a libVLC player for each stream and
 * switching to VLC when ExoPlayer reports an error. onCreate reads a channel list (or a single
 * url) from the intent, picks a start index from the intent extras or the last channel saved in
 * Prefs, and passes it to playAt. playAt sets the title, starts the chosen engine and saves the
 * channel. Flings, the bottom-sheet list and next/prev all go through playAt, which keeps
 * currentIndex and Prefs in step. onStop releases both players, and onRestart starts the current
 * stream again.
 */
package ru.quasafen.player

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.json.JSONArray
import org.json.JSONObject
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import ru.quasafen.player.databinding.ActivityPlayerBinding
import kotlin.math.abs

class PlayerActivity : AppCompatActivity() {

    private lateinit var vb: ActivityPlayerBinding
    private lateinit var sheetBehavior: BottomSheetBehavior<android.view.View>

    /**
     * Built in onCreate, set to null by onStop, and built again by startExo when it finds it null.
     */
    private var player: ExoPlayer? = null
    private var isImmersive = false

    // currentIndex всегда в пределах channels.indices (или 0 если список пуст)
    private var currentIndex = 0

    // --- VLC (UDP/RTP/MPEG-TS) ---
    private var libVlc: LibVLC? = null
    /**
     * libVlc and vlcPlayer are created lazily by startVlc and dropped together by stopVlc. Since
     * startExo calls stopVlc, moving to an Exo stream discards the VLC instance, and the next VLC
     * stream builds a new one.
     */
    private var vlcPlayer: MediaPlayer? = null
    private var usingVlc = false

    /**
     * Stays empty when the intent has no channel JSON or the JSON fails to parse. The activity
     * then runs in single-url mode, and playAt, nextChannel and prevChannel all return early.
     */
    private var channels: List<Channel> = emptyList()

    // The stream ExoPlayer was last given, which a failure hands to VLC.
    private var exoUrl = ""
    /**
     * Registered on every ExoPlayer this activity builds, in both onCreate and startExo, so any
     * playback error moves the current stream to VLC.
     */
    private val exoErrorListener = object : Player.Listener {
        override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
            // ExoPlayer failed on this stream: fall back to VLC.
            startVlc(exoUrl, fallbackFromExo = true)
        }
    }

    // --- Bottom sheet channel list ---
    private val sheetAdapter = ChannelAdapter(
        onClick = { ch ->
            val idx = channels.indexOfFirst { it.stableId == ch.stableId }
            if (idx >= 0) playAt(idx, fromUser = true)
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        },
        onLongClick = { /* no-op */ }
    )

    /**
     * Removing the pending runnable before posting it again restarts the 3000 ms timer. The
     * buttons therefore hide three seconds after the last touch or key, not the first. The
     * runnable is posted on btnFullscreen, which is why onStop removes it from that view.
     */
    private fun showOverlayButtons() {
        vb.btnFullscreen.visibility = android.view.View.VISIBLE
        vb.btnChannels.visibility = android.view.View.VISIBLE
        vb.btnFullscreen.removeCallbacks(hideOverlayButtonsRunnable)
        vb.btnFullscreen.postDelayed(hideOverlayButtonsRunnable, 3000)
    }

    private val hideOverlayButtonsRunnable = Runnable {
        vb.btnFullscreen.visibility = android.view.View.GONE
        vb.btnChannels.visibility = android.view.View.GONE
    }

    // Vertical fling switches channels while the sheet is not open
    private val gestureDetector by lazy {
        // Built lazily, so it is created on the first touch passed in by the playerView touch
        // listener.
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                showOverlayButtons()
                return false
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                val state = sheetBehavior.state
                if (state != BottomSheetBehavior.STATE_EXPANDED && state != BottomSheetBehavior.STATE_HALF_EXPANDED) {
                    val absY = abs(velocityY)
                    val absX = abs(velocityX)
                    // Example: velocityY -1200 and velocityX 300 give absY 1200, which is at least
                    // 900 and at least 300, so this is an upward fling and calls nextChannel.
                    // velocityY 800 is below the threshold and is ignored.
                    if (absY >= 900f && absY >= absX) {
                        // swipe up -> next, swipe down -> previous
                        if (velocityY < 0f) nextChannel() else prevChannel()
                        return true
                    }
                }
                return false
            }
        })
    }

    private fun applyImmersiveMode(enabled: Boolean) {
        // isImmersive is stored first, so onBackPressed and the fullscreen button read the new
        // state. Orientation, system bars, resize mode and title are always switched together.
        isImmersive = enabled

        val windowInsetsController = WindowInsetsControllerCompat(window, vb.root)
        if (enabled) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Swiping from the edge shows the bars for a moment, then they hide again.
            windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
            // FILL stretches the video over the whole view and ignores its aspect ratio. FIT, used
            // outside immersive mode, letterboxes it.
            vb.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            vb.title.visibility = android.view.View.GONE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            WindowCompat.setDecorFitsSystemWindows(window, true)
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            vb.playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            vb.title.visibility = android.view.View.VISIBLE
        }
    }

    // Touch: показать кнопки
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // This runs before any child view sees the touch, so touches on the sheet list also keep
        // the buttons visible.
        showOverlayButtons()
        return super.dispatchTouchEvent(ev)
    }

// D-pad: показать кнопки
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        showOverlayButtons()
        return super.dispatchKeyEvent(event)
    }

    companion object {
        /**
         * Intent keys. EXTRA_URL and EXTRA_NAME are used only when the channel list is empty.
         */
        const val EXTRA_URL = "url"
        const val EXTRA_NAME = "name"
        const val EXTRA_CHANNELS_JSON = "channels_json"
        const val EXTRA_INDEX = "index"
        const val EXTRA_STABLE_ID = "stable_id"
    }

    object ChannelJson {
        /**
         * Writes the same keys that parseChannelsJson reads. A null optional field becomes "", and
         * parsing turns a blank value back into null, so the two must stay in step.
         */
        fun encode(list: List<Channel>): String {
            val arr = JSONArray()
            list.forEach { ch ->
                val o = JSONObject()
                o.put("name", ch.name)
                o.put("url", ch.streamUrl)
                o.put("logo", ch.logoUrl ?: "")
                o.put("group", ch.group ?: "")
                o.put("tvgId", ch.tvgId ?: "")
                o.put("tvgName", ch.tvgName ?: "")
                arr.put(o)
            }
            return arr.toString()
        }
    }

    /**
     * optString gives "" for a missing key, so a channel without name or url still parses. Any
     * element that is not an object throws, and the catch then discards the whole list, which
     * sends onCreate into single-url mode.
     */
    private fun parseChannelsJson(json: String?): List<Channel> {
        if (json.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(json)
            val list = ArrayList<Channel>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                list.add(
                    Channel(
                        name = o.optString("name"),
                        streamUrl = o.optString("url"),
                        logoUrl = o.optString("logo").ifBlank { null },
                        group = o.optString("group").ifBlank { null },
                        tvgId = o.optString("tvgId").ifBlank { null },
                        tvgName = o.optString("tvgName").ifBlank { null }
                    )
                )
            }
            list
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun shouldUseVlc(url: String): Boolean {
        // Lowercasing makes the scheme and path checks ignore case.
        val u = url.lowercase()
        if (u.startsWith("udp://") || u.startsWith("rtsp://") || u.startsWith("rtp://") || u.startsWith("srt://")) return true
        // http://host/udp/239.1.1.1:1234 or http://host/mediaoperator/239.1.1.1:1234 or any URL containing /udp/
        if (u.startsWith("http://") || u.startsWith("https://")) {
            if (u.contains("/udp/") || u.contains("/mediaoperator/") || u.contains("/suinftv/")) return true
            val tail = u.substringAfterLast("/", "")
            val hostOrAddr = tail.substringBefore(":", "").substringBefore(".", "")
            val first = hostOrAddr.toIntOrNull()
            // 224 to 239 are the first octets of the IPv4 multicast range.
            if (first != null && first in 224..239) return true
        }
        return false
    }

    private fun startExo(url: String) {
        // VLC is stopped first so that only one engine plays and the VLC surface is hidden.
        stopVlc()
        usingVlc = false
        // Stored before prepare, so an error reported by the listener hands VLC the stream that
        // failed.
        exoUrl = url
        vb.vlcVideo.visibility = android.view.View.GONE
        vb.playerView.visibility = android.view.View.VISIBLE

        var p = player
        if (p == null) {
            p = ExoPlayer.Builder(this).build()
            player = p
            vb.playerView.player = p
            p.addListener(exoErrorListener)
        }
        p.setMediaItem(MediaItem.fromUri(url))
        p.prepare()
        p.playWhenReady = true
    }

    private fun startVlc(url: String, fallbackFromExo: Boolean = false) {
        usingVlc = true
        // ExoPlayer is only stopped here, not released, so startExo can reuse it.
        player?.stop()

        vb.playerView.visibility = android.view.View.GONE
        vb.vlcVideo.visibility = android.view.View.VISIBLE

        if (libVlc == null) {
            libVlc = LibVLC(
                this,
                arrayListOf(
                    "--network-caching=1500",
                    "--clock-jitter=0",
                    "--clock-synchro=0"
                )
            )
        }
        if (vlcPlayer == null) {
            // Attached to vlcVideo once and reused for every VLC stream until stopVlc.
            vlcPlayer = MediaPlayer(libVlc).also { it.attachViews(vb.vlcVideo, null, false, false) }
        }

        val media = Media(libVlc, Uri.parse(url))
        // Helpful defaults for UDP/TS
        media.addOption(":demux=ts")
        media.addOption(":network-caching=1500")

        media.addOption(":http-user-agent=Mozilla/5.0 (Android 14; Mobile) StreamView IPTV")
        media.addOption(":http-referrer=https://iptv-provider.example/")
        vlcPlayer?.media = media
        // The media player keeps its own reference to the media it was given, so the local handle
        // is released right after it is assigned.
        media.release()
        vlcPlayer?.play()
    }

    private fun stopVlc() {
        // Each release is wrapped in runCatching, so a failure cannot stop the fields from being
        // set to null. The player is released before the LibVLC instance it was built from.
        runCatching {
            vlcPlayer?.stop()
            vlcPlayer?.detachViews()
            vlcPlayer?.release()
        }
        vlcPlayer = null
        runCatching {
            libVlc?.release()
        }
        libVlc = null
    }


override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vb = ActivityPlayerBinding.inflate(layoutInflater)
        setContentView(vb.root)

        // bottom sheet: hidden by default, half-expanded on demand
        sheetBehavior = BottomSheetBehavior.from(vb.bottomSheet)
        sheetBehavior.isHideable = true
        sheetBehavior.skipCollapsed = false
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        // 160 dp converted to pixels; at density 2.0 this is 320 px.
        sheetBehavior.peekHeight = (160 * resources.displayMetrics.density).toInt()

        vb.rvSheetChannels.layoutManager = LinearLayoutManager(this)
        vb.rvSheetChannels.adapter = sheetAdapter

        vb.btnCloseSheet.setOnClickListener { sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN; showOverlayButtons() }
        vb.btnChannels.setOnClickListener { showOverlayButtons(); sheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED }

        val p = ExoPlayer.Builder(this).build()
        player = p
        vb.playerView.player = p
        p.addListener(exoErrorListener)

        // Returning false lets PlayerView still handle the touch itself after the detector has
        // seen it.
        vb.playerView.setOnTouchListener { _, event ->
            gestureDetector.onTouchEvent(event)
            false
        }

        vb.btnFullscreen.setOnClickListener {
        showOverlayButtons()
            applyImmersiveMode(!isImmersive)
        }


        channels = parseChannelsJson(intent.getStringExtra(EXTRA_CHANNELS_JSON))
        val stableId = intent.getStringExtra(EXTRA_STABLE_ID).orEmpty()
        val startIndex = intent.getIntExtra(EXTRA_INDEX, -1)
        // Example with 10 channels: startIndex 5 gives 5. startIndex -1 with stableId found at 3
        // gives 3. A stableId that is not found, or no stableId at all, gives 0.
        currentIndex = when {
            startIndex in channels.indices -> startIndex
            stableId.isNotBlank() -> channels.indexOfFirst { it.stableId == stableId }.takeIf { it >= 0 } ?: 0
            else -> 0
        }

        if (channels.isNotEmpty()) {
            // Если интент не назвал канал, стартуем с последнего (stableId), если он есть в списке.
            val lastId = Prefs.getLastChannelId(this)
            // The saved last channel replaces the start index only when neither extra named a
            // channel. If the saved id is missing from the list, the index chosen above is kept.
            val named = startIndex in channels.indices || stableId.isNotBlank()
            val idxById = if (lastId.isNotBlank() && !named) channels.indexOfFirst { it.stableId == lastId } else -1
            currentIndex = if (idxById >= 0) idxById else currentIndex

            sheetAdapter.submit(channels)
        }

        if (channels.isEmpty()) {
            // fallback: single url
            val single = intent.getStringExtra(EXTRA_URL).orEmpty()

            val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
            vb.title.text = name

            if (single.isNotBlank()) {
                if (shouldUseVlc(single)) startVlc(single) else startExo(single)

                // remember what we play
                Prefs.setLastChannel(this, single, name, single)
            }
        } else {
            playAt(currentIndex, fromUser = false)
        }

            // show overlay buttons
            showOverlayButtons()
        }

    private fun playAt(index: Int, fromUser: Boolean) {
        if (channels.isEmpty()) return
        // An out-of-range index is ignored, so currentIndex always stays a valid index into
        // channels.
        if (index !in channels.indices) return
        currentIndex = index
        val ch = channels[index]
        vb.title.text = ch.name

        val url = ch.streamUrl
        if (shouldUseVlc(url)) {
            startVlc(url)
        } else {
            startExo(url)
        }

        // Saved on every play, including the replay in onRestart.
        Prefs.setLastChannel(this@PlayerActivity, ch.stableId, ch.name, ch.streamUrl)

        // показать overlay кнопки при явном действии пользователя
        if (fromUser) {
            showOverlayButtons()
        }
    }

        fun nextChannel() {
        if (channels.isEmpty()) return
        // The index is clamped, not wrapped. Example: with size 5 and currentIndex 4, next is 4,
        // so nothing happens.
        val next = (currentIndex + 1).coerceAtMost(channels.size - 1)
        if (next != currentIndex) {
            playAt(next, fromUser = true)
        }
    }

        fun prevChannel() {
        if (channels.isEmpty()) return
        // Clamped at 0 in the same way, so a downward fling on the first channel does nothing.
        val prev = (currentIndex - 1).coerceAtLeast(0)
        if (prev != currentIndex) {
            playAt(prev, fromUser = true)
        }
    }

@Suppress("DEPRECATION")
    override fun onBackPressed() {
        // if bottom sheet open -> close it
        if (sheetBehavior.state != BottomSheetBehavior.STATE_HIDDEN) {
            sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            showOverlayButtons()
            return
        }

        // if fullscreen -> exit fullscreen
        if (isImmersive) {
            applyImmersiveMode(false)
            showOverlayButtons()
            return
        }

        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
        // Removing the pending hide and leaving immersive mode restores the orientation and system
        // bars. Both players are then fully released, while channels and currentIndex are kept for
        // onRestart.
        vb.btnFullscreen.removeCallbacks(hideOverlayButtonsRunnable)
        applyImmersiveMode(false)
        player?.release()
        player = null
        stopVlc()
    }

    override fun onRestart() {
        super.onRestart()
        // onStop released both players: the current channel, or the single url, plays again.
        val single = intent.getStringExtra(EXTRA_URL).orEmpty()
        // Channel mode goes through playAt, which saves to Prefs again. The single-url branch
        // restarts the engine directly and does not write Prefs.
        if (channels.isNotEmpty()) playAt(currentIndex, fromUser = false)
        else if (single.isNotBlank()) { if (shouldUseVlc(single)) startVlc(single) else startExo(single) }
    }
}
