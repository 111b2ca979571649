/*
 * Checks that PlaybackReporter's history is capped at MAX_HISTORY_ITEMS but numbers entries by
 * their total count. The 104 completions and one skip are indexed 0 to 104. Dropping the oldest
 * five leaves 5 first and the skip, 104, last at position 99.
 */
package com.selronix.player.monitoring

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackReporterTest {

    @Test
    fun `capped history keeps counting its index`() {
        val reporter = PlaybackReporter()
        reporter.startSession()
        repeat(104) { reporter.recordPlaybackCompleted("m$it", "m$it.png", "image", 1000) }
        reporter.recordSkipped("x", "x.mp4", "video", "not_downloaded")

        val sequence = reporter.getPlaybackHistory().getJSONArray("sequence")
        assertEquals(PlaybackReporter.MAX_HISTORY_ITEMS, sequence.length())
        assertEquals(5, sequence.getJSONObject(0).getInt("index"))
        assertEquals(104, sequence.getJSONObject(99).getInt("index"))
        assertEquals("skipped", sequence.getJSONObject(99).getString("status"))
    }
}
