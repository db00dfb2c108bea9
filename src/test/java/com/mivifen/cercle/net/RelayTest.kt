/*
 * Drives the Relay client against a RelayStub started for each test on a loopback HTTPS port, with
 * its printed lines captured so the login code can be read. It covers accounts, publishing and
 * signed voting, contacts and reachability, APK downloads and Reply's error strings.
 */
package com.mivifen.cercle.net

import android.content.Context
import com.mivifen.cercle.Session
import com.mivifen.cercle.feed.Event
import com.mivifen.cercle.feed.FeedProcessor
import com.mivifen.cercle.feed.Nsfw
import com.mivifen.cercle.feed.Tally
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import relay.RelayStub

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val printed = ByteArrayOutputStream()
    private val stub = RelayStub(out = PrintStream(printed, true)).start()
    private val relay = Relay(stub.base)

    private class Node(val phone: String, val pub: String, val priv: String, val token: String)

    @After fun stop() = stub.stop()

    private fun freshSession(): Session {
        ctx.getSharedPreferences("cercle", Context.MODE_PRIVATE).edit().clear().commit()
        return Session(ctx)
    }

    /**
     * Creates new keys in an emptied store; the node registers without handing over its private
     * key.
     */
    private fun node(phone: String): Node {
        val s = freshSession().apply { createKeys() }
        val reply = relay.register(phone, "nom $phone", "bio", s.pubkey())
        return Node(phone, s.pubkey(), s.exportPriv(), reply.json().getString("token"))
    }

    private fun Node.session() = Session(ctx).apply { applyKeys(pub, priv) }

    @Test
    fun account() {
        val s = freshSession().apply { createKeys() }
        val phone = "+33600000001"
        // Sending privkey makes the relay keep it, reported as custody 'relais'; reusing the phone
        // is 409 even with another key.
        val reg = relay.register(phone, "Ana", "bio", s.pubkey(), privkey = s.exportPriv())
        assertEquals("relais", reg.json().getJSONObject("keys").getString("custody"))
        assertEquals(409, relay.register(phone, "Ana", "", "a".repeat(64)).code)

        assertTrue(relay.login(phone).ok)
        // The code is the last word of the most recent printed line.
        val code = printed.toString().trim().substringAfterLast(' ')
        val verified = relay.loginVerify(phone, code)
        // Verifying returns the kept private key, so an emptied Session regains the same identity;
        // the code is then spent, and reuse gives 401.
        val restored = freshSession()
        restored.applyKeysFrom(verified.json())
        assertTrue(restored.matchesPubkey(s.pubkey()))
        assertEquals("relais", restored.custody)
        assertEquals(401, relay.loginVerify(phone, code).code)

        // Key recovery: a wrong signature of the challenge is 401, while one made with the
        // matching private key succeeds.
        val challenge = relay.recoverStart(s.pubkey()).json().getString("challenge")
        assertEquals(401, relay.recoverFinish(s.pubkey(), "00".repeat(64)).code)
        assertTrue(relay.recoverFinish(s.pubkey(), restored.signMessage(challenge.toByteArray())).ok)

        // Phone check: start gives a client secret, status turns it into a proof, and finish
        // trades the proof for a token; a wrong proof is 403.
        val secret = relay.verifyStart(phone).json().getString("client_secret")
        val proof = relay.verifyStatus(phone, secret).json().getString("proof")
        assertEquals(403, relay.verifyFinish(phone, secret, "faux").code)
        val token = relay.verifyFinish(phone, secret, proof).json().getString("token")

        // That token works for me, POST me replaces the public key, and an empty token is 401.
        assertEquals(phone, relay.me(token).json().getString("phone"))
        assertEquals("b".repeat(64), relay.postMePubkey(token, "b".repeat(64)).json().getString("pubkey"))
        assertEquals(401, relay.me("").code)
    }

    @Test
    fun items() {
        val a = node("+331"); val b = node("+332")
        val quorum = JSONObject().put("threshold", 2).put("validators", JSONArray(listOf(a.pub, b.pub)))
        val digest = Session.claimDigest("claim", "Le titre", "Le corps", "")
        // The relay's stored digest must equal the one computed here from kind, title and body.
        val claim = relay.publish(a.token, "Le titre", "Le corps", "authentic",
            a.session().voteBulletin(digest, "authentic", quorum)).json().getJSONObject("item")
        assertEquals(digest, claim.getString("digest"))
        val id = claim.getInt("id")

        val jpeg = ByteArray(600) { (it * 7).toByte() }
        // A declared SHA-256 that does not match the photo bytes is 400; the matching one becomes
        // the item digest.
        assertEquals(400, relay.publishPhoto(a.token, "Photo", "", jpeg, "", null, "0".repeat(64)).code)
        val photo = relay.publishPhoto(a.token, "Photo", "", jpeg, "", null, Nsfw.digestHex(jpeg))
        assertEquals(Nsfw.digestHex(jpeg), photo.json().getJSONObject("item").getString("digest"))

        assertTrue(relay.vote(b.token, id, "authentic", b.session().voteBulletin(digest, "authentic", quorum)).ok)
        // Both bulletins, fetched back per voter key and sealed under the shared threshold-2
        // quorum, give 'authentic'.
        val bulletins = listOf(a, b).map { relay.bulletin(a.token, id, it.pub).json() }
        assertEquals("authentic", Tally.seal(bulletins, digest, viewerQ = quorum).majority)

        // Listing is newest first and a kind filter leaves only the claim; the search below
        // ignores case.
        assertEquals(listOf("Photo", "Le titre"), relay.items().json().getJSONArray("items").let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it).getString("title") }
        })
        assertEquals(1, relay.items(query = "kind=claim").json().getJSONArray("items").length())
        val item = relay.item(id).json()
        assertEquals(2, item.getJSONArray("voters").length())
        assertEquals(2, item.getJSONObject("votes").getInt("authentic"))
        assertEquals(id, relay.search(a.token, "TITRE").json().getJSONArray("items").getJSONObject(0).getInt("id"))

        // A blank reason is 400; a real one returns the running report count.
        assertEquals(400, relay.report(b.token, id, " ").code)
        assertEquals(1, relay.report(b.token, id, "faux").json().getInt("reports"))

        // Live events are checked with FeedProcessor: b only voted, so b's events reach just the
        // claim, while a's reach both of a's items.
        val events = relay.events(listOf(a.pub, b.pub)).json().getJSONArray("events").let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .map { Event(it.getLong("id"), it.getString("kind"), it.getString("author"), it.getLong("item_id")) }
        }
        assertEquals(setOf(id.toLong()), FeedProcessor.visibleItemIds(events, setOf(b.pub)))
        assertEquals(2, FeedProcessor.visibleItemIds(events, setOf(a.pub)).size)
    }

    @Test
    fun network() {
        val a = node("+331"); val b = node("+332")
        val found = relay.directory(a.token, listOf(b.phone, "+339")).json().getJSONArray("nodes")
        assertEquals(1, found.length())
        assertEquals(b.pub, found.getJSONObject(0).getString("node_id"))

        // Exclude then include toggles b in a's set, which network reflects; an unknown node id is
        // 404.
        assertEquals(b.pub, relay.exclude(a.token, b.pub).json().getJSONArray("excluded").getString(0))
        assertTrue(relay.network(a.token).json().getJSONArray("nodes").getJSONObject(0).getBoolean("excluded"))
        assertEquals(0, relay.include(a.token, b.pub).json().getJSONArray("excluded").length())
        assertEquals(404, relay.exclude(a.token, "c".repeat(64)).code)
        assertEquals("nom +332", relay.node(a.token, b.pub).json().getString("name"))
        assertEquals(stub.base, relay.relays().json().getJSONArray("relays").getString(0))

        assertEquals(404, relay.probeReach(a.token, b.pub).code)
        // a announces only a port while a socket listens there; the host comes from the
        // connection, and the probe connects successfully.
        ServerSocket(0).use { listening ->
            assertEquals("127.0.0.1", relay.announceReach(a.token, port = listening.localPort).json().getString("host"))
            assertTrue(relay.probeReach(a.token).json().getBoolean("reachable"))
        }
        // A released port has no listener, so b's address probes unreachable; before any announce,
        // the probe of b was 404.
        val closed = ServerSocket(0).use { it.localPort }
        relay.announceReach(b.token, "127.0.0.1", closed)
        assertFalse(relay.probeReach(a.token, b.pub).json().getBoolean("reachable"))

        // b cannot confirm its own pair token (400); a confirming it pairs the two.
        val pairToken = relay.me(b.token).json().getString("pair_token")
        assertEquals(400, relay.pairConfirm(b.token, pairToken).code)
        assertEquals(b.pub, relay.pairConfirm(a.token, pairToken).json().getString("paired"))
        assertTrue(relay.network(a.token).json().getJSONArray("nodes").getJSONObject(0).getBoolean("paired"))
        assertTrue(relay.health().json().getBoolean("ok"))
    }

    @Test
    fun appUpdate() {
        val dir = File("target/apk").apply { mkdirs() }
        val dest = File(dir, "mivifen.apk")
        // With no APK set the download is 404; a zip of 120,000 random bytes must then arrive at
        // full length.
        assertEquals(404, relay.downloadApk(dest).code)
        val served = File(dir, "served.apk")
        stub.apk = served
        ZipOutputStream(served.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("classes.dex"))
            zip.write(kotlin.random.Random(1).nextBytes(120_000))
        }
        assertTrue(relay.downloadApk(dest).ok)
        assertEquals(served.length(), dest.length())
        // A truncated copy and a same-size zero-filled file are both refused with code 0, leaving
        // no file at the destination.
        for (bad in listOf(served.readBytes().copyOf(1_000), ByteArray(120_000))) {
            served.writeBytes(bad)
            assertEquals(0, relay.downloadApk(dest).code)
            assertFalse(dest.exists())
        }
    }

    @Test
    fun replies() {
        // An unknown token gives the relay's error word, a refused connection 'réseau', and a 502
        // with an HTML body 'erreur 502'; json() of an array body gives an empty object.
        assertEquals("jeton", relay.me("inconnu").err())
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("réseau", Relay("https://localhost:$closed/api/v1").health().err())
        assertEquals("erreur 502", Reply(502, "<html></html>").err())
        assertEquals(0, Reply(200, "[1]").json().length())
    }
}
