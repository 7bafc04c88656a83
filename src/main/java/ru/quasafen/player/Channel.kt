/*
 * Describes one channel: a stream address plus optional logo, group, guide ids, user agent and
 * referrer; stableId keys favourites and logo updates.
 */
package ru.quasafen.player

data class Channel(
    val name: String,
    val streamUrl: String,
    val logoUrl: String?   = null,
    val group: String?     = null,

    val tvgId: String?     = null,
    val tvgName: String?   = null,

    val userAgent: String? = null,
    val referrer: String?  = null
) {
    /** Стабильный идентификатор для избранного: tvgId, иначе адрес потока */
    val stableId: String get() = tvgId?.takeIf { it.isNotBlank() } ?: streamUrl
}
