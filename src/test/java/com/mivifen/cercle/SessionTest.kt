/*
 * Tests Session over the app's preference store, wiped for each fresh instance: keys and their
 * transfer, restore, signed bulletins checked by Tally, canonical vote bytes, quorum sealing,
 * claim digests, hidden items and kept settings.
 */
package com.mivifen.cercle

import android.content.Context
import com.mivifen.cercle.feed.Tally
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun fresh(): Session {
        // Each call wipes the store, so a later fresh() in the same test discards what earlier
        // sessions saved there.
        ctx.getSharedPreferences("cercle", Context.MODE_PRIVATE).edit().clear().commit()
        return Session(ctx)
    }

    private fun quorum(threshold: Int, vararg validators: String) =
        JSONObject().put("threshold", threshold).put("validators", JSONArray(validators.toList()))

    @Test
    fun identity() {
        val s = fresh().apply { createKeys() }
        assertTrue(s.hasKeys())
        assertTrue(s.pubkey().matches(Regex("[0-9a-f]{64}")))
        assertTrue(s.matchesPubkey(s.pubkey().uppercase()))
        val other = fresh().apply { createKeys() }
        // The keys are nested under keys, as relay session replies carry them, and the custody
        // string is expected back unchanged.
        val keys = JSONObject().put("custody", "relay").put("pubkey", s.pubkey()).put("privkey", s.exportPriv())
        other.applyKeysFrom(JSONObject().put("keys", keys))
        assertEquals("relay", other.custody)
        assertTrue(other.matchesPubkey(s.pubkey()))
    }

    @Test
    fun restore() {
        val s = fresh().apply { createKeys() }
        val pub = s.pubkey(); val phrase = s.mnemonic(); val hex = s.exportPriv()
        assertEquals(24, phrase.split(" ").size)
        for (secret in listOf(phrase, hex)) {
            val r = fresh()
            assertTrue(r.importSecret(secret))
            assertEquals(pub, r.pubkey())
        }
        assertFalse(fresh().importSecret("ni mots ni hex"))
    }

    @Test
    fun signedVote() {
        val s = fresh().apply { createKeys() }
        val digest = Session.claimDigest("claim", "Titre", "Corps", "")
        val b = s.voteBulletin(digest, "authentic", quorum(1, s.pubkey()))
        // The bulletin verifies only against its own digest; a different digest or an edited
        // stance fails, so the signature covers both.
        assertTrue(Tally.verifyBulletin(b, digest))
        assertFalse(Tally.verifyBulletin(b, "f".repeat(64)))
        assertFalse(Tally.verifyBulletin(JSONObject(b.toString()).put("stance", "fake"), digest))
    }

    @Test
    fun canonicalVoteBytes() {
        val bytes = Session.canonicalVote("n", "o", 1, listOf("w", "v"), "a\n\"b\"\u0001", "t")
        assertEquals("{\"node\":\"n\",\"object\":\"o\",\"q\":{\"threshold\":1,\"validators\":[\"v\",\"w\"]}," +
            "\"stance\":\"a\\n\\\"b\\\"\\u0001\",\"ts\":\"t\",\"type\":\"cercle.vote/1\"}", String(bytes))
    }

    @Test
    fun seal() {
        // fresh() wipes the store, so the three identities are kept as key pairs and loaded with
        // applyKeys before each vote.
        val keys = (0..2).map { fresh().run { createKeys(); pubkey() to exportPriv() } }
        val (a, b, c) = keys.map { it.first }
        val s = fresh()
        val digest = "d".repeat(64)
        fun vote(i: Int, q: JSONObject): JSONObject {
            s.applyKeys(keys[i].first, keys[i].second)
            return s.voteBulletin(digest, "authentic", q)
        }
        val slice = quorum(2, a, b, c)
        val ab = listOf(vote(0, slice), vote(1, slice))
        // Two of three votes meet a threshold-2 slice; requiring all three gives no majority.
        assertEquals("authentic", Tally.seal(ab, digest, viewerQ = slice).majority)
        assertNull(Tally.seal(ab, digest, viewerQ = quorum(3, a, b, c)).majority)
        assertEquals("authentic", Tally.seal(ab, digest).majority)
        // c's bulletin names a threshold-2 quorum whose other members never vote; adding it is
        // expected to cancel the majority.
        val short = vote(2, quorum(2, c, "1".repeat(64), "2".repeat(64)))
        assertNull(Tally.seal(ab + short, digest).majority)
        val forged = JSONObject(ab[0].toString()).put("stance", "fake")
        val verdict = Tally.seal(ab + forged, digest)
        assertEquals(2, verdict.verified)
        assertEquals(1, verdict.rejected)
    }

    @Test
    fun claimDigest() {
        // A photo's given SHA-256 is returned lower-cased. A claim's digest is the SHA-256 of a
        // versioned header, kind, title and body joined by newlines, without the 'xyz' argument.
        val sha = "AB".repeat(32)
        assertEquals(sha.lowercase(), Session.claimDigest("photo", "t", "b", sha))
        assertEquals(Session.toHex(java.security.MessageDigest.getInstance("SHA-256")
            .digest("cercle.claim/1\nclaim\nt\nb".toByteArray())), Session.claimDigest("claim", "t", "b", "xyz"))
    }

    @Test
    fun hiddenItemsNewestFirst() {
        val s = fresh()
        // The sleeps give each hide a distinct time; after unhiding 1, the order is expected
        // newest first, 2 before 3.
        for (id in listOf(3, 1, 2)) { s.hideItem(id); Thread.sleep(5) }
        s.unhideItem(1)
        assertEquals(setOf("3", "2"), s.hiddenSet())
        assertEquals(listOf(2, 3), s.hiddenOrder())
    }

    @Test
    fun keptPreferences() {
        val s = fresh().apply { createKeys() }
        assertEquals("https://relay.example/api/v1", s.apiBase)
        s.apiBase = " https://localhost:8443/api/v1/ "
        s.token = "jeton"; s.nodeId = s.pubkey()
        val again = Session(ctx)
        assertEquals("https://localhost:8443/api/v1", again.apiBase)
        assertEquals("jeton", again.token)
        assertEquals(s.feedSeed(), again.feedSeed())
        // The store is cleared through a second instance yet the change is seen on s, since both
        // share it; the keys are not touched.
        again.clearAuth()
        assertEquals("", s.token)
        assertEquals("", s.nodeId)
        assertTrue(s.hasKeys())
    }
}
