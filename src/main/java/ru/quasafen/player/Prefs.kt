/*
 * Stores the app's settings in one private SharedPreferences file: the playlist and guide URLs,
 * two display flags and the last played channel. Each getter supplies its own default when a key
 * is absent. Each setter writes with apply(), so a later read in the same process sees the new
 * value at once while the disk write may still be pending.
 */
package ru.quasafen.player

import android.content.Context

object Prefs {
    private const val FILE = "ittelecom_prefs"

    private const val KEY_URL = "playlist_url"

    private const val KEY_SHOW_LOGO = "show_logo"

    private const val KEY_EPG_URL = "epg_url"

    private const val KEY_FAV_ONLY = "favorites_only"

    private const val KEY_LAST_CHANNEL_ID = "last_channel_id"
    private const val KEY_LAST_CHANNEL_NAME = "last_channel_name"
    private const val KEY_LAST_CHANNEL_URL = "last_channel_url"

    fun getPlaylistUrl(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // getString is typed as nullable, so the default is repeated to guarantee a non-null
        // String.
        return sp.getString(KEY_URL, "https://playlist.example/iptv.m3u") ?: "https://playlist.example/iptv.m3u"
    }

    fun setPlaylistUrl(ctx: Context, url: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_URL, url)
            .apply()
    }

    fun isLogoEnabled(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Logos are shown by default, while the favorites-only flag below defaults to off.
        return sp.getBoolean(KEY_SHOW_LOGO, true)
    }

    fun setLogoEnabled(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_SHOW_LOGO, enabled)
            .apply()
    }

    fun getEpgUrl(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // An unset guide URL comes back as an empty string rather than null.
        return sp.getString(KEY_EPG_URL, "") ?: ""
    }

    fun setEpgUrl(ctx: Context, url: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_EPG_URL, url)
            .apply()
    }

    fun isFavoritesOnly(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return sp.getBoolean(KEY_FAV_ONLY, false)
    }

    fun setFavoritesOnly(ctx: Context, enabled: Boolean) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_FAV_ONLY, enabled)
            .apply()
    }

    /**
     * Each of the three last-channel getters returns an empty string when nothing has been saved
     * yet.
     */
    fun getLastChannelId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return sp.getString(KEY_LAST_CHANNEL_ID, "") ?: ""
    }

    fun getLastChannelName(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return sp.getString(KEY_LAST_CHANNEL_NAME, "") ?: ""
    }

    fun getLastChannelUrl(ctx: Context): String {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        return sp.getString(KEY_LAST_CHANNEL_URL, "") ?: ""
    }

    /**
     * The id, name and URL go through a single editor and one apply(), so all three are stored
     * together.
     */
    fun setLastChannel(ctx: Context, stableId: String, name: String, url: String) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_CHANNEL_ID, stableId)
            .putString(KEY_LAST_CHANNEL_NAME, name)
            .putString(KEY_LAST_CHANNEL_URL, url)
            .apply()
    }
}
