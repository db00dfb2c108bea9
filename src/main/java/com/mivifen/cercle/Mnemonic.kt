package com.mivifen.cercle

import android.content.Context
import java.security.MessageDigest

// BIP39 wordlist used as a reversible entropy <-> phrase codec: a 32-byte
// secret becomes 24 words from a 2048-word list.
//
// Layout: the 33-byte blob [32-byte secret || 1-byte SHA-256(secret)[0]] is
// packed MSB-first into 24 11-bit groups, each indexing the wordlist.
object Mnemonic {

    /** Load the 2048-word list from assets/bip39_english.txt (one per line). */
    fun load(ctx: Context): List<String> =
        ctx.assets.open("bip39_english.txt").bufferedReader().useLines { lines ->
            lines.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        }

    /** Encode 32 bytes into the 24-word phrase (requires a 2048-word list). */
    fun encode(entropy: ByteArray, words: List<String>): String {
        // Any other entropy length or list size yields an empty string rather than a phrase, so
        // callers must treat "" as failure.
        if (entropy.size != 32 || words.size != 2048) return ""
        val check = MessageDigest.getInstance("SHA-256").digest(entropy)[0]
        // 32 secret bytes plus one checksum byte give 264 bits, which is exactly 24 groups of 11
        // bits with nothing left over.
        val data = entropy + byteArrayOf(check) // 264 bits
        val out = ArrayList<String>(24)
        var acc = 0
        var bits = 0
        for (b in data) {
            // Masking with 0xFF stops a negative byte from sign-extending into the accumulator's
            // high bits.
            acc = (acc shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 11) {
                bits -= 11
                out.add(words[(acc shr bits) and 0x7FF])
                // Keeping only the unread low bits holds acc under 19 bits, so the next 8-bit
                // shift cannot overflow an Int.
                acc = acc and ((1 shl bits) - 1)
            }
        }
        return out.joinToString(" ")
    }

    /**
     * Decode a 24-word phrase back to the 32 bytes, verifying the checksum.
     * Returns null on any invalid word, wrong count, or checksum mismatch.
     */
    fun decode(phrase: String, words: List<String>): ByteArray? {
        if (words.size != 2048) return null
        // Lowercasing and splitting on any whitespace run let extra spaces, newlines or capitals
        // still decode.
        val tokens = phrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (tokens.size != 24) return null
        val index = HashMap<String, Int>(2048)
        for (i in words.indices) index[words[i]] = i

        val data = ByteArray(33)
        var acc = 0
        var bits = 0
        var bi = 0
        for (w in tokens) {
            // An unknown word aborts the decode at once instead of being skipped.
            val v = index[w] ?: return null
            acc = (acc shl 11) or v
            bits += 11
            // The bi < 33 guard stops writing once all 264 bits are placed; 24 words give exactly
            // 264 bits, so no bits remain.
            while (bits >= 8 && bi < 33) {
                bits -= 8
                data[bi++] = ((acc shr bits) and 0xFF).toByte()
                acc = acc and ((1 shl bits) - 1)
            }
        }
        val secret = data.copyOf(32)
        val check = MessageDigest.getInstance("SHA-256").digest(secret)[0]
        // Only the first digest byte is compared, so about one random phrase in 256 also passes as
        // valid.
        return if (data[32] == check) secret else null
    }

    /**
     * Interpret recovery text: 64 hex chars (whitespace ignored, so a wrapped
     * or split line reassembles) are the raw secret; anything else is the
     * 24-word BIP39 phrase. Returns the 32-byte secret, or null if it is
     * neither a valid hex secret nor a checksum-valid phrase.
     */
    fun parseSecret(raw: String, words: List<String>): ByteArray? {
        val compact = raw.replace(Regex("\\s+"), "").lowercase()
        // Hex is tried first, so a 64-hex-character input never reaches the word decoder.
        if (compact.length == 64 && compact.all { it in "0123456789abcdef" }) {
            return Session.fromHex(compact)
        }
        // The untouched raw text is passed on, because decode does its own trimming and splitting.
        return decode(raw, words)
    }
}
