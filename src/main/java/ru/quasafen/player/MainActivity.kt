/*
 * Runs a TV-style stream player. It loads an M3U playlist over HTTP, lists the channels with a
 * favorites filter, now/next EPG and lazily fetched logos, and plays the chosen stream. Every
 * channel pick goes through VLC. ExoPlayer is built and bound to its view, and its error listener
 * hands the stream to VLC when Exo is the active engine. allChannels holds the parsed list,
 * channels is the filtered view the adapter shows, and currentIndex points into channels. onCreate
 * must finish building the players, listeners and favorites before loadPlaylist runs; a successful
 * load then calls applyFilterAndShow and then loadEpgIfSet.
 */
package ru.quasafen.player

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import ru.quasafen.player.databinding.ActivityMainBinding
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.util.VLCVideoLayout
import java.io.File

class MainActivity : AppCompatActivity() {

    private lateinit var vb: ActivityMainBinding

    /**
     * One client serves the Exo data source, the logo resolvers and the playlist and EPG
     * repositories.
     */
    val okHttp = OkHttpClient()
    private lateinit var lazyLogos: IptvOrgLazyLogos
    lateinit var providerLogos: ProviderLogoResolver
    /**
     * Set in loadPlaylist before the fetch starts; provider logo requests pass it along with the
     * channel.
     */
    var currentPlaylistUrl: String = ""
    // The playlist load in progress, cancelled by a newer one so that an older list never lands last.
    private var playlistJob: Job? = null

    // -------------------------
    // ExoPlayer
    // -------------------------
    private var player: ExoPlayer? = null
    /**
     * Normalized URL of the last channel passed to play; the Exo error listener retries it in VLC
     * and does nothing while it is still null.
     */
    private var lastUrl: String? = null

    // -------------------------
    // VLC
    // -------------------------
    private var libVlc: LibVLC? = null
    /**
     * Created lazily on the first VLC playback and nulled in onDestroy, so every use goes through
     * a null-safe call.
     */
    private var vlcPlayer: MediaPlayer? = null
    private var vlcLayout: VLCVideoLayout? = null

    private enum class Engine { EXO, VLC }
    /**
     * Tells which player owns the screen; stopVlcIfNeeded, the Exo error listener and onRestart
     * all branch on it.
     */
    private var engine: Engine = Engine.EXO

    // Данные
    private val adapter = ChannelAdapter(
        { ch -> play(ch) },
        { ch -> toggleFavorite(ch) },
        { ch -> requestLogoIfNeeded(ch) }
    )
    private var allChannels: List<Channel> = emptyList()
    private var channels: List<Channel> = emptyList()
    /**
     * Index into channels, not allChannels; -1 means the list is empty or the last played stream
     * is not in the current view.
     */
    private var currentIndex: Int = -1

    // UI
    private var panelVisible = true
    private var hasStartedPlayback = false

    // Избранное
    private var favoritesOnly = false
    /**
     * Keys are Channel.stableId values, the same keys the filter and FavoritesStore use.
     */
    private var favorites: MutableSet<String> = mutableSetOf()

    // EPG
    private var epgMap: Map<String, EpgNowNext> = emptyMap()

    /**
     * Kept as a single instance so play can cancel a pending hide with removeCallbacks before
     * posting a new one.
     */
    private val hideNowPlaying = Runnable { vb.txtNowPlaying.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vb = ActivityMainBinding.inflate(layoutInflater)
        setContentView(vb.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        lazyLogos = IptvOrgLazyLogos(
            okHttp,
            File(cacheDir, "iptv_org_cache"),
            lifecycleScope
        )

        // Favorites and the filter flag are read before the adapter and the first playlist load,
        // so the first filter uses the stored set.
        favorites = FavoritesStore.load(this)
        favoritesOnly = Prefs.isFavoritesOnly(this)

        // ExoPlayer init
        val httpFactory = OkHttpDataSource.Factory(okHttp)
        // Exo's HTTP requests go through the shared OkHttp client via OkHttpDataSource.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(httpFactory))
            .build()

        vb.playerView.setPlayer(player)

        providerLogos = ProviderLogoResolver(okHttp)

        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // With no URL played yet there is nothing to retry, and the listener only falls
                // back while Exo is the engine, so a VLC session is never restarted from here.
                val u = lastUrl ?: return
                if (engine == Engine.EXO) {
                    Toast.makeText(this@MainActivity, "ExoPlayer не открыл поток — пробую VLC…", Toast.LENGTH_SHORT).show()
                    playUrlWithVlc(u)
                }
            }
        })

        // Recycler
        vb.recycler.layoutManager = LinearLayoutManager(this)
        vb.recycler.setHasFixedSize(true)
        vb.recycler.adapter = adapter

        adapter.setFavorites(favorites)

        vb.btnHide.text = "Скрыть панель"
        vb.btnHide.setOnClickListener { setPanelVisible(!panelVisible) }

        vb.btnUrl.setOnClickListener { openSettingsDialog() }

        vb.btnFav.text = if (favoritesOnly) "★" else "☆"
        vb.btnFav.setOnClickListener {
            favoritesOnly = !favoritesOnly
            Prefs.setFavoritesOnly(this, favoritesOnly)
            vb.btnFav.text = if (favoritesOnly) "★" else "☆"
            applyFilterAndShow()
        }

        loadPlaylist()
        // Posted so focus is requested after the first layout pass, which lets D-pad input land on
        // the channel list.
        vb.recycler.post { vb.recycler.requestFocus() }
    }

    /**
     * Chooses the logo source by the tvgId. With a tvgId it asks lazyLogos; without one it asks
     * providerLogos keyed by stableId, passing the playlist URL. A hit updates the adapter and
     * both lists, but each list only fills entries whose logoUrl is blank, so a logo that came
     * with the playlist is never replaced. Every channel sharing the same tvgId or stableId
     * receives the logo.
     */
    private fun requestLogoIfNeeded(ch: Channel) {
        if (!ch.tvgId.isNullOrBlank()) {
            val cached = lazyLogos.getCached(ch.tvgId)
            if (!cached.isNullOrBlank()) {
                // On a cached tvgId hit, nothing changes if this channel already has a logo, but
                // the method still returns without a new request.
                if (ch.logoUrl.isNullOrBlank()) {
                    adapter.updateLogoByTvgId(ch.tvgId, cached)
                    allChannels = allChannels.map {
                        if (it.tvgId == ch.tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cached) else it
                    }
                    channels = channels.map {
                        if (it.tvgId == ch.tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cached) else it
                    }
                }
                return
            }
            // Cache miss: the callback gets the resolved URL later and applies it the same way as
            // a cached hit.
            lazyLogos.request(ch.tvgId) { url ->
                adapter.updateLogoByTvgId(ch.tvgId, url)
                allChannels = allChannels.map {
                    if (it.tvgId == ch.tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = url) else it
                }
                channels = channels.map {
                    if (it.tvgId == ch.tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = url) else it
                }
            }
        } else {
            val cached = providerLogos.getCached(ch.stableId)
            if (!cached.isNullOrBlank()) {
                adapter.updateLogoByStableId(ch.stableId, cached)
                allChannels = allChannels.map {
                    if (it.stableId == ch.stableId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cached) else it
                }
                channels = channels.map {
                    if (it.stableId == ch.stableId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cached) else it
                }
                return
            }

            // The provider lookup runs on IO and the result is applied back on the main
            // dispatcher; a blank or null result changes nothing.
            lifecycleScope.launch {
                val url = withContext(Dispatchers.IO) {
                    providerLogos.request(currentPlaylistUrl, ch)
                }
                if (!url.isNullOrBlank()) {
                    adapter.updateLogoByStableId(ch.stableId, url)
                    allChannels = allChannels.map {
                        if (it.stableId == ch.stableId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = url) else it
                    }
                    channels = channels.map {
                        if (it.stableId == ch.stableId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = url) else it
                    }
                }
            }
        }
    }

    /**
     * Converts dp to pixels and truncates, e.g. dp(18) at density 2.0 gives 36 and at density 1.5
     * gives 27.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private fun normalizeUrl(raw: String): String {
        var s = raw.trim().replace("\ufeff", "")
        if (s.startsWith("//http://", true) || s.startsWith("//https://", true)) {
            s = s.removePrefix("//")
        }
        return s
    }

    // -------------------------
    // Воспроизведение (переключение Exo/VLC)
    // -------------------------

    private fun playUrlWithExo(url: String) {
        // VLC is stopped and the engine flipped before Exo gets the item, so the views swap and
        // only one engine plays.
        stopVlcIfNeeded()
        engine = Engine.EXO
        val p = player ?: return
        try {
            vb.vlcContainer.visibility = View.GONE
            vb.playerView.visibility = View.VISIBLE
            p.setMediaItem(MediaItem.fromUri(url))
            p.prepare()
            p.playWhenReady = true
        } catch (e: Throwable) {
            Toast.makeText(this, e.message ?: "Ошибка воспроизведения", Toast.LENGTH_SHORT).show()
        }
    }

    private fun initVlcIfNeeded() {
        // Runs once; both the LibVLC instance and its player must exist to skip creation.
        if (libVlc != null && vlcPlayer != null) return
        // Instance-wide options: 1500 ms network and live caching, and HTTP reconnect enabled.
        val args = arrayListOf(
            "--network-caching=1500",
            "--live-caching=1500",
            "--http-reconnect",
            "--clock-jitter=0",
            "--clock-synchro=0"
        )
        libVlc = LibVLC(this, args)
        vlcPlayer = MediaPlayer(libVlc)
    }

    private fun ensureVlcLayout() {
        if (vlcLayout != null) return
        vlcLayout = VLCVideoLayout(this)
        // The layout is added once, full-size, to the container and then attached to vlcPlayer.
        // initVlcIfNeeded has to run first, or the attach call finds no player.
        vb.vlcContainer.addView(vlcLayout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val layout = vlcLayout ?: return
        vlcPlayer?.attachViews(layout, null, false, false)
    }

    private fun playUrlWithVlc(raw: String) {
        playUrlWithVlc(raw, null, null)
    }

    private fun playChannelWithVlc(ch: Channel) {
        playUrlWithVlc(ch.streamUrl, ch.userAgent, ch.referrer)
    }

    private fun playUrlWithVlc(raw: String, userAgent: String?, referrer: String?) {
        // Exo is stopped first so two engines never play at once.
        player?.stop()
        engine = Engine.VLC

        vb.playerView.visibility = View.GONE
        vb.vlcContainer.visibility = View.VISIBLE

        initVlcIfNeeded()
        ensureVlcLayout()

        // Stops any previous VLC media; a failure here is swallowed so the new stream still
        // starts.
        vlcPlayer?.runCatching { stop() }

        val url = normalizeUrl(raw)
        Log.d("VLC_URL", "VLC url = [$url]")

        try {
            // A missing LibVLC throws here and ends in the toast below instead of crashing.
            val m = Media(libVlc ?: throw IllegalStateException("libVlc is null"), Uri.parse(url))
            m.setHWDecoderEnabled(true, false)
            m.addOption(":network-caching=1500")
            m.addOption(":live-caching=1500")
            m.addOption(":http-reconnect")

            // Uses the channel's user agent when it is non-blank and a fixed VLC agent otherwise;
            // the referrer option is added only when one is given.
            val ua = userAgent?.takeIf { it.isNotBlank() } ?: "VLC/3.0.20 LibVLC/3.0.20"
            m.addOption(":http-user-agent=$ua")
            referrer?.takeIf { it.isNotBlank() }?.let { ref ->
                m.addOption(":http-referrer=$ref")
            }

            vlcPlayer?.media = m
            // The local Media handle is released right after assignment, since the player now
            // holds the media.
            m.release()
            vlcPlayer?.play()
        } catch (e: Throwable) {
            Toast.makeText(this, e.message ?: "VLC не смог открыть поток", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing unless VLC is active, then restores the Exo view and engine flag.
     */
    private fun stopVlcIfNeeded() {
        if (engine != Engine.VLC) return
        vlcPlayer?.runCatching { stop() }
        vb.vlcContainer.visibility = View.GONE
        vb.playerView.visibility = View.VISIBLE
        engine = Engine.EXO
    }

    // -------------------------
    // Избранное
    // -------------------------

    private fun toggleFavorite(ch: Channel) {
        // Toggles by stableId and saves the whole set on every change.
        val key = ch.stableId
        val added = if (favorites.contains(key)) {
            favorites.remove(key); false
        } else {
            favorites.add(key); true
        }
        FavoritesStore.save(this, favorites)
        adapter.setFavorites(favorites)
        // Re-filters only in favorites-only mode, so an unstarred channel leaves the visible list
        // at once.
        if (favoritesOnly) applyFilterAndShow()
        Toast.makeText(
            this,
            if (added) "Добавлено в избранное" else "Убрано из избранного",
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun applyFilterAndShow() {
        channels = if (!favoritesOnly) allChannels else allChannels.filter { favorites.contains(it.stableId) }
        adapter.submit(channels)

        // Clamps the index after a refilter. For example, index 7 in a list that shrinks to 3
        // becomes 0, and an empty list gives -1.
        if (channels.isEmpty()) currentIndex = -1
        else if (currentIndex < 0 || currentIndex >= channels.size) currentIndex = 0

        vb.txtEmpty.visibility = if (channels.isNotEmpty()) View.GONE else View.VISIBLE
        if (channels.isEmpty()) {
            vb.txtEmpty.text = if (favoritesOnly) {
                "Избранное пустое."
            } else {
                "Плейлист пустой или не распознан."
            }
        }
    }

    // -------------------------
    // Play
    // -------------------------

    private fun play(ch: Channel) {
        // The stream always goes to VLC with the channel's user agent and referrer. lastUrl is
        // stored first so the Exo fallback has the normalized URL.
        val url = normalizeUrl(ch.streamUrl)
        lastUrl = url

        playUrlWithVlc(url, ch.userAgent, ch.referrer)

        vb.leftLogo.visibility = View.GONE
        vb.txtNowPlaying.text = ch.name
        vb.txtNowPlaying.visibility = View.VISIBLE
        vb.txtNowPlaying.removeCallbacks(hideNowPlaying)
        // The channel name shows for 1500 ms; a quick zap restarts the timer instead of stacking
        // hides.
        vb.txtNowPlaying.postDelayed(hideNowPlaying, 1500)

        // Matches on the raw streamUrl and takes the first match, so duplicate URLs resolve to the
        // earliest entry, and a channel outside the current view gives -1.
        currentIndex = channels.indexOfFirst { it.streamUrl == ch.streamUrl }
        hasStartedPlayback = true

        // Starting playback hides the panel, which also moves focus to the video.
        if (panelVisible) setPanelVisible(false)
    }

    private fun requestVideoFocus() {
        if (vb.vlcContainer.visibility == View.VISIBLE) vb.vlcContainer.requestFocus()
        else vb.playerView.requestFocus()
    }

    /**
     * Wraps around at both ends. With 5 channels, index 4 plus 1 gives 5, which is past lastIndex,
     * so it goes to 0; index 0 minus 1 goes to 4. An invalid index starts from 0.
     */
    private fun zap(delta: Int) {
        if (channels.isEmpty()) return
        val base = if (currentIndex in channels.indices) currentIndex else 0
        var n = base + delta
        if (n < 0) n = channels.lastIndex
        if (n > channels.lastIndex) n = 0
        currentIndex = n
        play(channels[n])
    }

    // -------------------------
    // Panel show/hide
    // -------------------------

    private fun setPanelVisible(visible: Boolean) {
        panelVisible = visible

        val t = AutoTransition().apply {
            duration = 220
            interpolator = DecelerateInterpolator()
        }
        // Must be called before the visibility and layout changes below so they animate over 220
        // ms.
        TransitionManager.beginDelayedTransition(vb.root, t)

        // The left pane ends at the right pane's start when the panel is shown, and at the
        // parent's end when it is hidden. The other constraint is set to UNSET each time so only
        // one end constraint is active.
        val lp = vb.leftPane.layoutParams as ConstraintLayout.LayoutParams

        if (visible) {
            vb.rightPane.visibility = View.VISIBLE
            vb.btnHide.text = "Скрыть панель"

            val m = dp(18)
            lp.setMargins(m, m, dp(10), m)
            lp.endToStart = vb.rightPane.id
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET
            vb.leftPane.layoutParams = lp
            vb.leftPane.requestLayout()

            // Posted so focus returns to the list after the transition's layout pass.
            vb.recycler.post { vb.recycler.requestFocus() }
        } else {
            vb.rightPane.visibility = View.GONE
            vb.btnHide.text = "Показать панель"

            lp.setMargins(0, 0, 0, 0)
            lp.endToStart = ConstraintLayout.LayoutParams.UNSET
            lp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            vb.leftPane.layoutParams = lp
            vb.leftPane.requestLayout()

            requestVideoFocus()
        }
    }

    // -------------------------
    // Load playlist/epg
    // -------------------------

    private fun loadPlaylist() {
        // The URL is read from Prefs each time, so a URL saved in settings takes effect on the
        // next call.
        val url = Prefs.getPlaylistUrl(this)
        currentPlaylistUrl = url

        vb.progress.visibility = View.VISIBLE
        vb.txtEmpty.visibility = View.GONE

        playlistJob?.cancel()
        playlistJob = lifecycleScope.launch {
            try {
                // Fetching and parsing both run on IO; only the finished list comes back to the
                // main thread.
                val list = withContext(Dispatchers.IO) {
                    val repo = M3uRepository(okHttp)
                    val raw = repo.fetch(url)
                    M3uParser().parse(raw)
                }

                // The EPG load starts only after the channels are shown, and only when the
                // playlist succeeded.
                allChannels = list
                applyFilterAndShow()
                loadEpgIfSet()
            } catch (e: Throwable) {
                // Cancellation is rethrown so a job replaced by a newer load neither clears the
                // list nor shows an error.
                if (e is CancellationException) throw e
                allChannels = emptyList()
                channels = emptyList()
                adapter.submit(emptyList())
                vb.txtEmpty.text = "Ошибка загрузки плейлиста. Проверь URL и интернет."
                vb.txtEmpty.visibility = View.VISIBLE
                Toast.makeText(this@MainActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
            } finally {
                // Runs after success, failure or cancellation alike.
                vb.progress.visibility = View.GONE
            }
        }
    }

    /**
     * EPG is optional. A blank URL or one not starting with "http" clears the map, while a failed
     * fetch or parse is ignored and keeps the previous map.
     */
    private fun loadEpgIfSet() {
        val epgUrl = Prefs.getEpgUrl(this).trim()
        if (epgUrl.isEmpty() || !epgUrl.startsWith("http")) {
            epgMap = emptyMap()
            adapter.setEpg(emptyMap())
            return
        }

        lifecycleScope.launch {
            try {
                val map = withContext(Dispatchers.IO) {
                    val repo = EpgRepository(okHttp)
                    // use closes the stream even if parsing throws.
                    repo.fetchStream(epgUrl).use { stream ->
                        XmlTvParser().parseNowNext(stream)
                    }
                }
                epgMap = map
                adapter.setEpg(epgMap)
            } catch (_: Throwable) {
                // EPG необязателен
            }
        }
    }

    // -------------------------
    // Settings dialog
    // -------------------------

    private fun openSettingsDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_settings, null)
        val et = v.findViewById<EditText>(R.id.etPlaylistUrl)
        val etEpg = v.findViewById<EditText>(R.id.etEpgUrl)

        et.setText(Prefs.getPlaylistUrl(this))
        et.setSelection(et.text.length)

        etEpg.setText(Prefs.getEpgUrl(this))
        etEpg.setSelection(etEpg.text.length)

        AlertDialog.Builder(this)
            .setTitle("Настройки")
            .setView(v)
            .setPositiveButton("Сохранить") { _, _ ->
                val newUrl = et.text.toString().trim()
                val newEpg = etEpg.text.toString().trim()
                // Only the playlist URL is checked; the EPG URL is saved as typed and filtered
                // later by loadEpgIfSet.
                if (!newUrl.startsWith("http")) {
                    Toast.makeText(this, "Неверный URL плейлиста", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                Prefs.setPlaylistUrl(this, newUrl)
                Prefs.setEpgUrl(this, newEpg)
                // Saving reloads the playlist, which reloads EPG after it succeeds.
                loadPlaylist()
            }
            .setNeutralButton("Обновить EPG") { _, _ -> loadEpgIfSet() }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // -------------------------
    // Keys
    // -------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled. Up and down zap only while the panel is hidden;
        // otherwise they fall through to super so the list moves focus. Up goes to the previous
        // channel and down to the next.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MENU -> { openSettingsDialog(); return true }
                KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_UP -> {
                    if (!panelVisible) { zap(-1); return true }
                }
                KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (!panelVisible) { zap(1); return true }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (panelVisible) { setPanelVisible(false); return true }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (!panelVisible) { setPanelVisible(true); return true }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    // -------------------------
    // Lifecycle
    // -------------------------

    override fun onStop() {
        super.onStop()
        // Exo is paused rather than stopped, so its item stays prepared.
        player?.playWhenReady = false
        // Channels play through VLC here, so it stops too, and onRestart plays its stream again.
        vlcPlayer?.runCatching { stop() }
    }

    override fun onRestart() {
        super.onRestart()
        // Only a VLC session is resumed here; Exo keeps playWhenReady false until a new play call.
        if (engine == Engine.VLC) vlcPlayer?.play()
    }

    override fun onDestroy() {
        // Wrapped so a failure in VLC teardown does not skip the nulling or Exo's release. Views
        // are detached before the player is released, and the player is released before LibVLC.
        runCatching {
            vlcPlayer?.detachViews()
            vlcPlayer?.stop()
            vlcPlayer?.release()
            libVlc?.release()
        }
        vlcPlayer = null
        libVlc = null
        vlcLayout = null

        player?.release()
        player = null
        super.onDestroy()
    }
}
