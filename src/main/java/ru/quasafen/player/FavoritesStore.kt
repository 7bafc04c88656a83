/*
 * Keeps favourite channel ids as one private SharedPreferences string set; save overwrites the
 * whole set asynchronously.
 */
package ru.quasafen.player

import android.content.Context

object FavoritesStore {
    private const val FILE = "ittelecom_favorites"
    private const val KEY = "favorite_ids"

    fun load(ctx: Context): MutableSet<String> {
        val sp = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // Returns a copy because the set from SharedPreferences must not be modified; it is empty
        // on first run.
        return (sp.getStringSet(KEY, emptySet()) ?: emptySet()).toMutableSet()
    }

    fun save(ctx: Context, ids: Set<String>) {
        ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, ids).apply()
    }
}
