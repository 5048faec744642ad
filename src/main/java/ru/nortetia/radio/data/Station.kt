package ru.nortetia.radio.data

/**
 * Keep the STREAM_URL path as /stream; the parser picks its source by that path.
 */
object Station {
    const val ID = "nortetia-live"
    const val NAME = "Таврида Сегодня"
    const val WEBSITE = "https://radio.example/"

    /** Адрес аудиопотока. */
    const val STREAM_URL = "http://radio.example:8000/stream"

    /** Лёгкий API состояния для опроса метаданных. */
    const val STATUS_URL = "https://radio.example/api/status"
}
