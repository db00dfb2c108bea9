/*
 * Round-trips a fixed 32-byte secret through a 24-word phrase over a 2048-word list. It checks
 * that swapped, unknown or missing words decode to null, and that a hex secret split over two
 * lines in mixed case parses back.
 */
package com.mivifen.cercle

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MnemonicTest {
    private val words = Mnemonic.load(RuntimeEnvironment.getApplication())
    private val secret = ByteArray(32) { (it * 37 + 5).toByte() }

    @Test
    fun passphraseRoundTrip() {
        assertEquals(2048, words.size)
        val phrase = Mnemonic.encode(secret, words)
        assertEquals(24, phrase.split(" ").size)
        assertArrayEquals(secret, Mnemonic.decode(phrase, words))
    }

    @Test
    fun badPhrasesAndHexSecret() {
        val tokens = Mnemonic.encode(secret, words).split(" ")
        // Every word stays valid after the swap, so a null here cannot come from an unknown word;
        // word order must matter.
        val swapped = tokens.toMutableList().also { it[0] = tokens[1]; it[1] = tokens[0] }
        assertNull(Mnemonic.decode(swapped.joinToString(" "), words))
        assertNull(Mnemonic.decode((listOf("cercle") + tokens.drop(1)).joinToString(" "), words))
        assertNull(Mnemonic.decode(tokens.drop(1).joinToString(" "), words))
        val hex = secret.joinToString("") { "%02x".format(it) }
        assertArrayEquals(secret, Mnemonic.parseSecret(hex.take(30) + "\n" + hex.drop(30).uppercase(), words))
    }
}
