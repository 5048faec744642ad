/*
 * Picks reconnect delays of 1, 2, 4, 8, 15, then 30 seconds, clipped to what remains of five
 * minutes, and returns null once that time is spent.
 */
package ru.nortetia.radio.playback

object RetryPolicy {
    const val MAX_OUTAGE_MS: Long = 5 * 60 * 1000

    fun delayMs(attempt: Int, elapsedMs: Long): Long? {
        if (elapsedMs >= MAX_OUTAGE_MS) return null
        val steps = longArrayOf(1_000, 2_000, 4_000, 8_000, 15_000, 30_000)
        return steps[attempt.coerceIn(0, steps.lastIndex)]
            .coerceAtMost(MAX_OUTAGE_MS - elapsedMs)
    }
}
