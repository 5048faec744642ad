/*
 * Parsed track; artist is null when the title has no separator.
 */
package ru.nortetia.radio.data

data class TrackMetadata(
    val title: String,
    val artist: String?,
)
