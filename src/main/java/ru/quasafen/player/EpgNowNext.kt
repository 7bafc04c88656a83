/*
 * Holds the titles of the current and following programme; either may be null.
 */
package ru.quasafen.player

data class EpgNowNext(
    val nowTitle: String?,
    val nextTitle: String?
)
