/*
 * Shows a searchable, filterable channel list from an M3U playlist and opens the player for the
 * chosen channel. loadPlaylist fetches and parses the playlist off the main thread, stores it in
 * allChannels, and then loads EPG. applyFilterAndShow narrows allChannels into channels using the
 * favorites toggle and the search text, and hands the result to the adapter. The adapter calls
 * back to open a channel, toggle a favorite, or ask for a missing logo. Logo results are written
 * back into both lists, so later refilters keep them.
 */
package ru.quasafen.player

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.quasafen.player.databinding.ActivityMobileMainBinding

class MobileMainActivity : AppCompatActivity() {

    private lateinit var vb: ActivityMobileMainBinding
    private lateinit var lazyLogos: IptvOrgLazyLogos
    /**
     * One client is shared by the logo lookups, the playlist fetch and the EPG fetch.
     */
    private val okHttp = OkHttpClient()
    private lateinit var providerLogos: ProviderLogoResolver
    /**
     * Set on each playlist load and passed to the provider logo lookup, so that lookup sees the
     * playlist the list came from.
     */
    private var currentPlaylistUrl: String = ""
    // The playlist load in progress, cancelled by a newer one so that an older list never lands last.
    private var playlistJob: Job? = null
    private var favoritesOnly = false
    /**
     * Holds stableId values. It is loaded at start, saved on every toggle, and both the filter and
     * the adapter's star marks read it.
     */
    private var favorites: MutableSet<String> = mutableSetOf()
    private var epgMap: Map<String, EpgNowNext> = emptyMap()

    private var allChannels: List<Channel> = emptyList()  // всё из плейлиста
    private var channels: List<Channel> = emptyList()     // после фильтров
    private var query: String = ""                        // поиск

    /**
     * Long press toggles a favorite. The adapter asks for a logo through onNeedLogo, and each
     * answer is written back through updateLogoBy*.
     */
    private val adapter = ChannelAdapter(
        onClick = { ch -> openPlayer(ch) },
        onLongClick = { ch -> toggleFavorite(ch) },
        onNeedLogo = { ch -> requestLogoIfNeeded(ch) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        vb = ActivityMobileMainBinding.inflate(layoutInflater)
        setContentView(vb.root)

        // чтобы экран не гас в телефоне
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Logo lookups run in the activity's lifecycleScope, so they stop when the activity is
        // destroyed.
        lazyLogos = IptvOrgLazyLogos(okHttp, cacheDir = java.io.File(cacheDir, "iptv_org_cache"), scope = lifecycleScope)
        providerLogos = ProviderLogoResolver(okHttp)

        favorites = FavoritesStore.load(this)
        favoritesOnly = Prefs.isFavoritesOnly(this)

        vb.recycler.layoutManager = LinearLayoutManager(this)
        vb.recycler.setHasFixedSize(true)
        vb.recycler.adapter = adapter

        adapter.setFavorites(favorites)
        adapter.setEpg(epgMap)

        vb.btnSettings.setOnClickListener { openSettingsDialog() }
        vb.btnRefresh.setOnClickListener { loadPlaylist() }

        // A filled star means favorites-only mode is on. The mode is kept in Prefs, so it survives
        // a restart.
        vb.btnFav.text = if (favoritesOnly) "★" else "☆"
        vb.btnFav.setOnClickListener {
            favoritesOnly = !favoritesOnly
            Prefs.setFavoritesOnly(this, favoritesOnly)
            vb.btnFav.text = if (favoritesOnly) "★" else "☆"
            applyFilterAndShow()
        }

        vb.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // A null text becomes "", and spaces at either end are dropped before filtering.
                query = s?.toString()?.trim().orEmpty()
                applyFilterAndShow()
            }
        })

        // The first load uses the playlist URL already saved in Prefs.
        loadPlaylist()
    }

    private fun openPlayer(ch: Channel) {
        // The index is looked up in the filtered list. If the channel is not there, indexOfFirst
        // gives -1, and coerceAtLeast turns that into 0, so the player starts at the first
        // channel.
        val idx = channels.indexOfFirst { it.stableId == ch.stableId }.coerceAtLeast(0)
        // The player gets the currently filtered list, not allChannels, so moving between channels
        // there follows what the user sees.
        val json = PlayerActivity.ChannelJson.encode(channels)

        val i = Intent(this, PlayerActivity::class.java)
            .putExtra("channels_json", json)
            .putExtra("index", idx)
            .putExtra("stable_id", ch.stableId)
            .putExtra("url", ch.streamUrl)
            .putExtra("name", ch.name)

        startActivity(i)
    }

    private fun toggleFavorite(ch: Channel) {
        val id = ch.stableId
        val nowFav = if (favorites.contains(id)) {
            favorites.remove(id); false
        } else {
            favorites.add(id); true
        }
        FavoritesStore.save(this, favorites)
        adapter.setFavorites(favorites)

        // Only in favorites-only mode does the list change, because an unstarred channel must then
        // disappear.
        if (favoritesOnly) applyFilterAndShow()
        Toast.makeText(this, if (nowFav) "Добавлено в избранное" else "Убрано из избранного", Toast.LENGTH_SHORT).show()
    }

    /**
     * A channel with a non-blank tvg-id is handled only by the iptv-org lookup and returns without
     * reaching the provider lookup. Channels without one go to the provider lookup, keyed by
     * stableId.
     */
    private fun requestLogoIfNeeded(ch: Channel) {
        // 1) приоритет: iptv-org по tvg-id
        val tvgId = ch.tvgId?.takeIf { it.isNotBlank() }
        if (!tvgId.isNullOrBlank()) {
            val cached = lazyLogos.getCached(tvgId)
            if (!cached.isNullOrBlank()) {
                // A cached logo is applied only to channels with no logo of their own. The match
                // is by tvgId, so every channel sharing that id is filled at once.
                if (ch.logoUrl.isNullOrBlank()) {
                    adapter.updateLogoByTvgId(tvgId, cached)
                    // ВАЖНО: обновляем исходные списки, чтобы лого не “откатывалось”
                    allChannels = allChannels.map { if (it.tvgId == tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cached) else it }
                    channels = channels.map { if (it.tvgId == tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cached) else it }
                }
                return
            }

            // The callback patches the adapter and both lists in the same way as the cached path
            // above.
            lazyLogos.request(tvgId) { logoUrl ->
                adapter.updateLogoByTvgId(tvgId, logoUrl)
                allChannels = allChannels.map { if (it.tvgId == tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = logoUrl) else it }
                channels = channels.map { if (it.tvgId == tvgId && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = logoUrl) else it }
            }
            return
        }

        // 2) fallback: провайдерские источники
        val id = ch.stableId
        // The provider cache is keyed by stableId, because this path runs only when there is no
        // tvg-id.
        val cachedFallback = providerLogos.getCached(id)
        if (!cachedFallback.isNullOrBlank()) {
            adapter.updateLogoByStableId(id, cachedFallback)
            allChannels = allChannels.map { if (it.stableId == id && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cachedFallback) else it }
            channels = channels.map { if (it.stableId == id && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = cachedFallback) else it }
            return
        }

        // The request runs on the IO dispatcher. The lists and adapter are then updated back in
        // the lifecycleScope coroutine.
        lifecycleScope.launch {
            val url = withContext(Dispatchers.IO) { providerLogos.request(currentPlaylistUrl, ch) }
            // A null or blank answer leaves the channel without a logo.
            if (!url.isNullOrBlank()) {
                adapter.updateLogoByStableId(id, url)
                allChannels = allChannels.map { if (it.stableId == id && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = url) else it }
                channels = channels.map { if (it.stableId == id && it.logoUrl.isNullOrBlank()) it.copy(logoUrl = url) else it }
            }
        }
    }


    private fun applyFilterAndShow() {
        // Matching ignores case and looks for a substring: for example, the query "нтв" matches a
        // channel named "НТВ Мир".
        val q = query.lowercase()

        // The favorites filter runs first, then the name filter. Both read the latest state, so
        // any toggle or keystroke simply recomputes from allChannels.
        channels = allChannels
            .asSequence()
            .filter { ch ->
                if (favoritesOnly) favorites.contains(ch.stableId) else true
            }
            .filter { ch ->
                if (q.isBlank()) true else ch.name.lowercase().contains(q)
            }
            .toList()

        adapter.submit(channels)

        vb.txtEmpty.visibility = if (channels.isEmpty()) View.VISIBLE else View.GONE
        if (channels.isEmpty()) {
            // The message depends on which filters are active. For example, favorites mode with an
            // empty query gives "Избранное пустое."
            vb.txtEmpty.text = when {
                favoritesOnly && q.isNotBlank() -> "Ничего не найдено в избранном."
                favoritesOnly -> "Избранное пустое."
                q.isNotBlank() -> "Ничего не найдено."
                else -> "Плейлист пустой или не распознан."
            }
        }
    }

    private fun loadPlaylist() {
        currentPlaylistUrl = Prefs.getPlaylistUrl(this)
        val url = currentPlaylistUrl

        vb.progress.visibility = View.VISIBLE
        vb.txtEmpty.visibility = View.GONE

        // Cancelling the older job makes its withContext throw CancellationException before it
        // assigns allChannels.
        playlistJob?.cancel()
        playlistJob = lifecycleScope.launch {
            try {
                val parsed = withContext(Dispatchers.IO) {
                    // Download and parsing both run on IO. A failure in either one goes to the
                    // catch block below.
                    val content = M3uRepository(okHttp).fetch(url)
                    M3uParser().parse(content)
                }
                allChannels = parsed
                applyFilterAndShow()

                // EPG после плейлиста (если URL задан)
                loadEpgIfSet()
            } catch (e: Throwable) {
                // A cancellation is passed on rather than shown as a load error.
                if (e is CancellationException) throw e
                // On failure, both lists and the adapter are cleared, so no part of an older
                // playlist stays on screen.
                allChannels = emptyList()
                channels = emptyList()
                adapter.submit(emptyList())
                vb.txtEmpty.text = "Ошибка загрузки плейлиста. Проверь URL и интернет."
                vb.txtEmpty.visibility = View.VISIBLE
                Toast.makeText(this@MobileMainActivity, e.message ?: "Ошибка", Toast.LENGTH_LONG).show()
            } finally {
                vb.progress.visibility = View.GONE
            }
        }
    }

    private fun loadEpgIfSet() {
        val epgUrl = Prefs.getEpgUrl(this).trim()
        // An empty value, or one not starting with "http", clears the EPG shown in the adapter.
        if (epgUrl.isEmpty() || !epgUrl.startsWith("http")) {
            epgMap = emptyMap()
            adapter.setEpg(epgMap)
            return
        }

        lifecycleScope.launch {
            try {
                // The use block closes the input stream once parsing finishes or fails.
                epgMap = withContext(Dispatchers.IO) {
                    EpgRepository(okHttp).fetchStream(epgUrl).use { input ->
                        XmlTvParser().parseNowNext(input)
                    }
                }
                adapter.setEpg(epgMap)
            } catch (_: Throwable) {
                // EPG не обязателен — не рушим приложение
            }
        }
    }

    private fun openSettingsDialog() {
        val v = layoutInflater.inflate(R.layout.dialog_settings, null)

        val etPlaylist = v.findViewById<EditText>(R.id.etPlaylistUrl)
        val etEpg = v.findViewById<EditText>(R.id.etEpgUrl)

        etPlaylist.setText(Prefs.getPlaylistUrl(this))
        // This puts the cursor at the end of the current URL.
        etPlaylist.setSelection(etPlaylist.text.length)

        etEpg.setText(Prefs.getEpgUrl(this))
        etEpg.setSelection(etEpg.text.length)

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Настройки")
            .setView(v)
            .setPositiveButton("Сохранить") { _, _ ->
                val p = etPlaylist.text.toString().trim()
                val e = etEpg.text.toString().trim()

                // Only the playlist URL is checked here. The EPG value is saved as typed and
                // checked later in loadEpgIfSet.
                if (!p.startsWith("http")) {
                    Toast.makeText(this, "Неверный URL плейлиста", Toast.LENGTH_SHORT).show()
                    // Nothing is saved in this case, although the dialog still closes.
                    return@setPositiveButton
                }

                Prefs.setPlaylistUrl(this, p)
                Prefs.setEpgUrl(this, e)
                // Reloading the playlist also reloads EPG, since loadPlaylist calls loadEpgIfSet
                // after it succeeds.
                loadPlaylist()
            }
            .setNeutralButton("Обновить EPG") { _, _ ->
                loadEpgIfSet()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
