/*
 * Stand-in for the Cercle relay server, which can't be had here (shared/RELAY.md): HTTPS on
 * localhost, state in memory, every route that net/Relay.kt calls and nothing else. The SMS code
 * (printed on [out]) and the Telegram check (confirmed at once) are plain stand-ins.
 */
package relay

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.PrintStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject

class RelayStub(var apk: File? = null, private val out: PrintStream = System.out) {

    private class Fail(val code: Int, msg: String) : Exception(msg)

    private class Account(val phone: String, val name: String, val bio: String, var pubkey: String,
                          val privkey: String?, val pairToken: String) {
        val excluded = LinkedHashSet<String>()
        val paired = LinkedHashSet<String>()
        var host = ""
        var port = 0
        var reach = false
    }

    private class Item(val id: Int, val kind: String, val title: String, val body: String,
                       val author: String, val stance: String, val digest: String) {
        val votes = LinkedHashMap<String, String>()
        val bulletins = LinkedHashMap<String, JSONObject>()
        var reports = 0
    }

    private val random = SecureRandom()
    private val accounts = ArrayList<Account>()
    private val tokens = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private val challenges = HashMap<String, String>()
    private val verifySecrets = HashMap<String, String>()
    private val proofs = HashMap<String, String>()
    private val items = ArrayList<Item>()
    private val events = ArrayList<JSONObject>()

    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        val pass = System.getProperty("javax.net.ssl.trustStorePassword", "cercle").toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore", "stubs/relay/localhost.p12")).inputStream().use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/api/v1/") { x ->
            val (code, body) = try {
                synchronized(this@RelayStub) { 200 to route(x) }
            } catch (f: Fail) { f.code to JSONObject().put("error", f.message) }
            send(x, code, body.toString().toByteArray(), "application/json; charset=utf-8")
        }
        createContext("/mivifen.apk") { x ->
            val f = apk?.takeIf { it.isFile }
            if (f == null) send(x, 404, "{\"error\":\"apk\"}".toByteArray(), "application/json")
            else send(x, 200, f.readBytes(), "application/vnd.android.package-archive")
        }
    }

    val base: String get() = "https://localhost:${server.address.port}/api/v1"

    fun start(): RelayStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun send(x: HttpExchange, code: Int, body: ByteArray, type: String) {
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(code, body.size.toLong())
        x.responseBody.use { it.write(body) }
    }

    private fun route(x: HttpExchange): JSONObject {
        val raw = x.requestBody.readBytes()
        val type = x.requestHeaders.getFirst("Content-Type") ?: ""
        val j = if (type.startsWith("application/json") && raw.isNotEmpty()) JSONObject(String(raw)) else JSONObject()
        val q = (x.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        val seg = x.requestURI.rawPath.removePrefix("/api/v1/").trim('/').split('/').toMutableList()
        val args = ArrayList<String>()
        if (seg[0] in setOf("items", "nodes") && seg.size > 1) { args.add(decode(seg[1])); seg[1] = "*" }
        if (seg.size == 4 && seg[2] == "bulletin") { args.add(decode(seg[3])); seg[3] = "*" }
        fun auth() = tokens[(x.requestHeaders.getFirst("Authorization") ?: "").removePrefix("Bearer ")]
            ?: throw Fail(401, "jeton")
        fun item() = items.find { it.id.toString() == args[0] } ?: throw Fail(404, "item_inconnu")
        fun node(id: String) = accounts.find { it.pubkey == id } ?: throw Fail(404, "noeud_inconnu")
        val phone = j.optString("phone")
        return when (x.requestMethod + " " + seg.joinToString("/")) {
            "GET health" -> JSONObject().put("ok", true)
            "GET relays" -> JSONObject().put("relays", JSONArray().put(base))
            "POST register" -> {
                val pub = j.optString("pubkey").lowercase()
                if (phone.isBlank() || !isHex64(pub)) throw Fail(400, "phone_pubkey")
                if (accounts.any { it.phone == phone || it.pubkey == pub }) throw Fail(409, "deja_inscrit")
                val proof = j.optString("proof")
                if (proof.isNotEmpty() && (proofs[phone] != proof || verifySecrets[phone] != j.optString("client_secret")))
                    throw Fail(403, "preuve")
                val a = Account(phone, j.optString("name"), j.optString("bio"), pub,
                    j.optString("privkey").ifBlank { null }, hex(16))
                accounts.add(a)
                session(a, priv = false)
            }
            "POST login" -> {
                if (accounts.none { it.phone == phone }) throw Fail(404, "inconnu")
                val code = (100000 + random.nextInt(900000)).toString()
                codes[phone] = code
                out.println("SMS $phone $code")
                JSONObject().put("sent", true)
            }
            "POST login/verify" -> {
                if (codes[phone] == null || codes[phone] != j.optString("code")) throw Fail(401, "code")
                codes.remove(phone)
                session(accounts.first { it.phone == phone }, priv = true)
            }
            "POST recover/start" -> {
                val a = node(j.optString("pubkey").lowercase())
                JSONObject().put("challenge", hex(32).also { challenges[a.pubkey] = it })
            }
            "POST recover/finish" -> {
                val a = node(j.optString("pubkey").lowercase())
                val challenge = challenges[a.pubkey] ?: throw Fail(401, "defi")
                if (!verifies(a.pubkey, challenge.toByteArray(), j.optString("sig"))) throw Fail(401, "signature")
                challenges.remove(a.pubkey)
                session(a, priv = false, custody = false)
            }
            "POST verify/start" -> {
                val secret = hex(16).also { verifySecrets[phone] = it }
                JSONObject().put("client_secret", secret).put("tg", hex(4))
                    .put("until", System.currentTimeMillis() + 10 * 60_000)
            }
            "POST verify/status" -> {
                if (verifySecrets[phone] == null || verifySecrets[phone] != j.optString("client_secret"))
                    throw Fail(404, "verification_inconnue")
                JSONObject().put("verified", true).put("proof", proofs.getOrPut(phone) { hex(16) })
            }
            "POST verify/finish" -> {
                if (proofs[phone] == null || proofs[phone] != j.optString("proof")) throw Fail(403, "preuve")
                session(accounts.find { it.phone == phone } ?: throw Fail(404, "inconnu"), priv = true)
            }
            "GET me" -> me(auth())
            "POST me" -> {
                val a = auth()
                val pub = j.optString("pubkey").lowercase()
                if (!isHex64(pub)) throw Fail(400, "pubkey")
                a.pubkey = pub
                me(a)
            }
            "GET items" -> list(items.filter {
                (q["author"] ?: it.author) == it.author && (q["kind"] ?: it.kind) == it.kind
            })
            "POST items" -> {
                val a = auth()
                val f = if (type.startsWith("multipart/")) multipart(raw, type.substringAfter("boundary="))
                else j.keys().asSequence().associateWith { j.optString(it).toByteArray() }
                fun field(n: String) = f[n]?.toString(Charsets.UTF_8) ?: ""
                val kind = field("kind"); val title = field("title"); val body = field("body")
                if (title.isBlank()) throw Fail(400, "titre_vide")
                val digest = if (kind == "photo") {
                    sha256((f["media"] ?: throw Fail(400, "media")))
                        .also { if (it != field("sha256").lowercase()) throw Fail(400, "sha256") }
                } else sha256("cercle.claim/1\n$kind\n$title\n$body".toByteArray())
                val it = Item(items.size + 1, kind, title, body, a.pubkey, field("stance"), digest)
                items.add(it)
                if (it.stance.isNotBlank()) cast(it, a, it.stance, field("bulletin"))
                event("claim", a, it)
                JSONObject().put("item", json(it))
            }
            "GET items/*" -> item().let { json(it).put("voters", JSONArray(it.bulletins.keys)) }
            "POST items/*/vote" -> {
                val a = auth(); val it = item()
                val stance = j.optString("stance")
                if (stance.isBlank()) throw Fail(400, "stance_vide")
                cast(it, a, stance, j.optJSONObject("bulletin")?.toString() ?: "")
                event("vote", a, it)
                JSONObject().put("item", json(it))
            }
            "GET items/*/bulletin/*" -> { auth(); item().bulletins[args[1]] ?: throw Fail(404, "bulletin_inconnu") }
            "POST items/*/report" -> {
                auth(); val it = item()
                if (j.optString("reason").isBlank()) throw Fail(400, "raison_vide")
                JSONObject().put("reports", ++it.reports)
            }
            "GET events" -> {
                val authors = q["authors"]?.split(',')?.toSet()
                JSONObject().put("events", JSONArray(events.filter { authors == null || it.optString("author") in authors }
                    .take(q["limit"]?.toIntOrNull() ?: 500)))
            }
            "POST directory" -> {
                auth()
                val phones = j.optJSONArray("phones") ?: JSONArray()
                JSONObject().put("nodes", JSONArray((0 until phones.length()).mapNotNull { i ->
                    accounts.find { it.phone == phones.optString(i) }
                }.map { JSONObject().put("phone", it.phone).put("node_id", it.pubkey).put("name", it.name) }))
            }
            "GET search" -> {
                auth()
                val s = q["q"] ?: ""
                if (s.isBlank()) throw Fail(400, "recherche_vide")
                list(items.filter { it.title.contains(s, true) || it.body.contains(s, true) })
            }
            "POST slice/exclude", "POST slice/include" -> {
                val a = auth(); val n = node(j.optString("node_id"))
                if (seg[1] == "exclude") a.excluded.add(n.pubkey) else a.excluded.remove(n.pubkey)
                JSONObject().put("excluded", JSONArray(a.excluded))
            }
            "GET network" -> {
                val a = auth()
                JSONObject().put("nodes", JSONArray(accounts.filter { it !== a }.map {
                    JSONObject().put("node_id", it.pubkey).put("name", it.name)
                        .put("excluded", it.pubkey in a.excluded).put("paired", it.pubkey in a.paired)
                }))
            }
            "GET nodes/*" -> {
                auth(); val n = node(args[0])
                JSONObject().put("node_id", n.pubkey).put("name", n.name).put("bio", n.bio)
                    .put("items", JSONArray(items.filter { it.author == n.pubkey }.reversed().map { json(it) }))
            }
            "POST reach" -> {
                val a = auth()
                a.host = j.optString("host").ifBlank { x.remoteAddress.address.hostAddress }
                if (j.has("port")) a.port = j.optInt("port")
                a.reach = true
                JSONObject().put("host", a.host).put("port", a.port)
            }
            "POST reach/probe" -> {
                val a = auth()
                val pub = j.optString("pubkey")
                val n = if (pub.isBlank()) a else node(pub.lowercase())
                if (!n.reach) throw Fail(404, "sans_adresse")
                val reachable = try {
                    Socket().use { it.connect(InetSocketAddress(n.host, n.port), 2000) }; true
                } catch (e: Exception) { false }
                JSONObject().put("reachable", reachable)
            }
            "POST pair/confirm" -> {
                val a = auth()
                val other = accounts.find { it.pairToken == j.optString("token") } ?: throw Fail(404, "jeton_inconnu")
                if (other === a) throw Fail(400, "soi_meme")
                a.paired.add(other.pubkey); other.paired.add(a.pubkey)
                JSONObject().put("paired", other.pubkey)
            }
            else -> throw Fail(404, "route")
        }
    }

    private fun session(a: Account, priv: Boolean, custody: Boolean = true): JSONObject {
        val token = hex(16).also { tokens[it] = a }
        val keys = JSONObject().put("pubkey", a.pubkey)
        if (custody && a.privkey != null) {
            keys.put("custody", "relais")
            if (priv) keys.put("privkey", a.privkey)
        }
        return JSONObject().put("token", token).put("node_id", a.pubkey).put("keys", keys)
    }

    private fun me(a: Account) = JSONObject().put("node_id", a.pubkey).put("phone", a.phone).put("name", a.name)
        .put("bio", a.bio).put("pubkey", a.pubkey).put("pair_token", a.pairToken)

    private fun cast(it: Item, a: Account, stance: String, bulletin: String) {
        it.votes[a.pubkey] = stance
        if (bulletin.isNotBlank()) it.bulletins[a.pubkey] = JSONObject(bulletin)
    }

    private fun event(kind: String, a: Account, it: Item) {
        events.add(JSONObject().put("id", events.size + 1).put("kind", kind).put("author", a.pubkey).put("item_id", it.id))
    }

    private fun json(it: Item) = JSONObject().put("id", it.id).put("kind", it.kind).put("title", it.title)
        .put("body", it.body).put("author", it.author).put("stance", it.stance).put("digest", it.digest)
        .put("votes", JSONObject(it.votes.values.groupingBy { s -> s }.eachCount()))

    private fun list(found: List<Item>) = JSONObject().put("items", JSONArray(found.reversed().map { json(it) }))

    private fun multipart(raw: ByteArray, boundary: String): Map<String, ByteArray> =
        String(raw, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
            val name = Regex("; name=\"([^\"]*)\"").find(part.substringBefore("\r\n\r\n", ""))?.groupValues?.get(1)
            name?.let { it to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1) }
        }.toMap()

    private fun verifies(pub: String, message: ByteArray, sig: String) = try {
        val key = EdDSAPublicKey(EdDSAPublicKeySpec(unhex(pub), EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519)))
        EdDSAEngine(MessageDigest.getInstance("SHA-512")).run { initVerify(key); update(message); verify(unhex(sig)) }
    } catch (e: Exception) { false }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    private fun isHex64(s: String) = s.length == 64 && s.all { it in "0123456789abcdef" }
    private fun toHex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    private fun hex(n: Int) = toHex(ByteArray(n).also { random.nextBytes(it) })
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    private fun sha256(b: ByteArray) = toHex(MessageDigest.getInstance("SHA-256").digest(b))
}
