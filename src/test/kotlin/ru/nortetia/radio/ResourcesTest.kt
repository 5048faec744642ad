/*
 * Checks that packaged resources resolve through their R ids: two strings, the raw artwork byte
 * for byte against its source file, and a brand color.
 */
package ru.nortetia.radio

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun packagedResourcesResolveAtRJavaValues() {
        assertEquals("Прямой эфир", context.getString(R.string.playback_channel))
        assertEquals("Таврида Сегодня", context.getString(R.string.app_name))
        val artwork = context.resources.openRawResource(R.raw.station_artwork).use { it.readBytes() }
        // The relative path resolves against the working directory, so the test only finds the
        // file when run from the module root.
        assertArrayEquals(File("src/main/res/raw/station_artwork.png").readBytes(), artwork)
        assertEquals(0xFF0F1B2D.toInt(), context.getColor(R.color.brand_navy))
    }
}
