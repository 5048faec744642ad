/*
 * An immutable snapshot of the player connection and the now-playing text. The defaults describe a
 * connection in progress with the station's fallback title.
 */
package ru.nortetia.radio.playback

data class RadioUiState(
    val connected: Boolean = false,
    val connecting: Boolean = true,
    val requested: Boolean = false,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val title: String = "Таврида Сегодня",
    val artist: String = "Рок. Новости. Живой эфир.",
    val message: String = "",
)
