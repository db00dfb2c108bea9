/*
 * Draws every TabGlyph kind in red at density 2 into a 48-pixel square bitmap and expects some red
 * pixel. It also expects zero-size bounds to leave all pixels transparent.
 */
package com.mivifen.cercle

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabGlyphTest {

    private fun pixels(kind: String, size: Int): IntArray {
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        TabGlyph(kind, Color.RED, 2f).apply { setBounds(0, 0, size, size) }.draw(Canvas(bitmap))
        return IntArray(48 * 48).also { bitmap.getPixels(it, 0, 48, 0, 0, 48, 48) }
    }

    @Test
    fun everyKindDrawsInItsColour() {
        for (kind in listOf("reseau", "search", "fil", "out", "chev", "text", "photo", "deposer", "profil")) {
            assertTrue(kind, pixels(kind, 48).any { it == Color.RED })
        }
        assertTrue(pixels("fil", 0).all { it == 0 })
    }
}
