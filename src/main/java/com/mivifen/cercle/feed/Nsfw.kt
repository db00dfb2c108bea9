package com.mivifen.cercle.feed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.security.MessageDigest
import kotlin.math.roundToInt

/**
 * On-device nudity heuristic: the fraction of YCbCr skin-toned pixels in a downscaled decode.
 * Undecodable images are treated as suspect.
 */
object Nsfw {

    /** The image's fraction of skin-toned pixels, 0..100. */
    fun skinPercent(jpeg: ByteArray): Int {
        val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return 100  // undecodable counts as all skin
        val small = Bitmap.createScaledBitmap(src, 64, 64, true)
        // createScaledBitmap may hand back the source itself, so it is recycled only when a new
        // bitmap was made.
        if (small != src) src.recycle()
        val px = IntArray(small.width * small.height)
        small.getPixels(px, 0, small.width, 0, 0, small.width, small.height)
        // The pixels are already copied into px, so the bitmap can be freed before the loop.
        small.recycle()
        var skin = 0
        for (c in px) {
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val y = 0.299 * r + 0.587 * g + 0.114 * b
            val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
            val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
            // A pixel counts as skin only inside all three YCbCr bands and with red dominant and
            // above 60.
            if (y in 80.0..255.0 && cb in 77.0..127.0 && cr in 133.0..173.0 &&
                r > 60 && r > g && r > b) skin++
        }
        // Unreachable in practice after a 64x64 scale, but keeps division by zero impossible; e.g.
        // 1024 skin pixels of 4096 gives 25.
        return if (px.isEmpty()) 100 else (skin * 100.0 / px.size).roundToInt()
    }

    /** True iff at least 16% of a 96×96 decode is skin-toned. Undecodable images are blocked. */
    fun blocked(jpeg: ByteArray): Boolean {
        // Failing to decode blocks the image rather than letting it through.
        val src = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return true
        val small = Bitmap.createScaledBitmap(src, 96, 96, true)
        if (small != src) src.recycle()
        val px = IntArray(small.width * small.height)
        small.getPixels(px, 0, small.width, 0, 0, small.width, small.height)
        small.recycle()
        var skin = 0
        for (c in px) {
            val r = (c shr 16) and 0xFF
            val g = (c shr 8) and 0xFF
            val b = c and 0xFF
            val y = 0.299 * r + 0.587 * g + 0.114 * b
            val cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b
            val cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b
            // Stricter than skinPercent: it also needs green above 30, and it samples 96x96 rather
            // than 64x64.
            if (y in 80.0..255.0 && cb in 77.0..127.0 && cr in 133.0..173.0 &&
                r > 60 && g > 30 && r > g && r > b) skin++
        }
        // At 96x96 there are 9216 pixels, so 1475 skin pixels (about 16.0%) are enough to block.
        return px.isEmpty() || skin.toDouble() / px.size >= 0.16
    }

    /** SHA-256 of the raw bytes, as lowercase hex. */
    fun digestHex(raw: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(raw).joinToString("") { "%02x".format(it) }
}
