/*
 * Tests the skin-tone photo screen on solid-colour JPEGs and its SHA-256 helper, which items a
 * contact set makes visible from events, and slice majority and trust rules.
 */
package com.mivifen.cercle.feed

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {

    private fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 95, it)
    }.toByteArray()

    @Test
    fun photoScreening() {
        val skin = jpeg(Color.rgb(224, 172, 140))
        assertTrue(Nsfw.blocked(skin))
        assertTrue(Nsfw.skinPercent(skin) > 90)
        val blue = jpeg(Color.rgb(30, 60, 200))
        assertFalse(Nsfw.blocked(blue))
        assertEquals(0, Nsfw.skinPercent(blue))
        val noImage = "pas une image".toByteArray()
        // Undecodable bytes are expected to be blocked and scored at 100.
        assertTrue(Nsfw.blocked(noImage))
        assertEquals(100, Nsfw.skinPercent(noImage))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Nsfw.digestHex("abc".toByteArray()))
    }

    @Test
    fun visibleItemsFromContacts() {
        val events = listOf(
            Event(1, "claim", "a", 10), Event(2, "vote", "a", 11), Event(3, "vote", "a", 10),
            Event(4, "claim", "z", 12), Event(5, "claim", "a", 0), Event(6, "claim", "a", null),
            Event(7, "claim", " ", 13), Event(8, "report", "a", 14), Event(9, "vote", null, 15),
        )
        // Only 10 and 11 are expected. Events 1–3 come from contact a; 4's author is not a
        // contact; 5 and 6 have item 0 or none; 7's blank author is ignored even though it is
        // listed; 8 is a report; 9 has no author.
        assertEquals(setOf(10L, 11L), FeedProcessor.visibleItemIds(events, setOf("a", " ")))
    }

    @Test
    fun sliceThresholdAndTrust() {
        assertEquals(1, Slice.majorityThreshold(0))
        // Both values fit n / 2 + 1 in integer division: 0 gives 1, 5 gives 3.
        assertEquals(3, Slice.majorityThreshold(5))
        assertEquals(setOf("moi", "a", "c"), Slice.trusted("moi", setOf("a", "b"), setOf("c"), setOf("b")))
    }
}
