/*
 * Wraps a relay server's HTTP API in blocking calls that each return a Reply holding the HTTP
 * status and the raw response text. Every API method builds its path and body, then goes through
 * get or post into connect, which opens one HttpURLConnection per call and always disconnects it.
 * Network or read failures are not thrown: they come back as status 0 with a small JSON error
 * body. The APK download is separate: it uses its own URL built from the base host and streams to
 * a file with size and header checks.
 */
package com.mivifen.cercle.net

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Holds no state beyond base and the JSON content type, so one instance can serve any number of
 * sequential calls; base must have no trailing slash because paths are appended with a leading
 * one.
 */
class Relay(private val base: String = "https://relay.example/api/v1") {
    /**
     * Sent as Content-Type by post and also the default contentType of connect.
     */
    private val JSON = "application/json; charset=utf-8"
    // The APK is not an API JSON route, so we build its origin from base.
    private fun apkUrl(): String {
        val host = base.removePrefix("https://").removePrefix("http://").substringBefore("/")
        return "https://$host/mivifen.apk"
    }

    // ---- auth ----
    fun register(phone: String, name: String, bio: String, pubkey: String,
                 privkey: String? = null, proof: String? = null,
                 clientSecret: String? = null): Reply =
        post("/register", JSONObject().apply {
            put("phone", phone); put("name", name); put("bio", bio); put("pubkey", pubkey)
            // Optional fields are left out of the JSON entirely when null or blank, rather than
            // sent as empty strings.
            if (!privkey.isNullOrBlank()) put("privkey", privkey)
            if (!proof.isNullOrBlank()) put("proof", proof)
            if (!clientSecret.isNullOrBlank()) put("client_secret", clientSecret)
        }.toString())

    fun recoverStart(pubkey: String): Reply =
        post("/recover/start", obj("pubkey" to pubkey))

    fun recoverFinish(pubkey: String, sig: String): Reply =
        post("/recover/finish", obj("pubkey" to pubkey, "sig" to sig))

    fun login(phone: String): Reply = post("/login", obj("phone" to phone))
    fun loginVerify(phone: String, code: String): Reply =
        post("/login/verify", obj("phone" to phone, "code" to code))

    fun verifyStart(phone: String): Reply = post("/verify/start", obj("phone" to phone))
    fun verifyStatus(phone: String, clientSecret: String): Reply =
        post("/verify/status", obj("phone" to phone, "client_secret" to clientSecret))
    fun verifyFinish(phone: String, clientSecret: String, proof: String): Reply =
        post("/verify/finish", obj("phone" to phone, "client_secret" to clientSecret, "proof" to proof))

    fun me(token: String): Reply = get("/me", token)
    fun postMePubkey(token: String, pubkey: String): Reply =
        post("/me", obj("pubkey" to pubkey), token)

    // ---- items (public read, vote/publish/report authed) ----
    fun items(token: String? = null, query: String = ""): Reply =
        get(if (query.isBlank()) "/items" else "/items?$query", token)

    /**
     * An empty author list skips the network and returns a synthetic 200 with an empty events
     * array; otherwise each author is URL-encoded on its own and joined with a literal comma, and
     * no token is sent.
     */
    fun events(authors: List<String>): Reply =
        if (authors.isEmpty()) Reply(200, "{\"events\":[]}")
        else get("/events?limit=500&authors=" + authors.joinToString(",") { URLEncoder.encode(it, "UTF-8") })

    fun vote(token: String, itemId: Int, stance: String, bulletin: JSONObject? = null): Reply =
        post("/items/$itemId/vote", JSONObject().apply {
            // The bulletin is nested as a JSON object, not as a string.
            put("stance", stance); bulletin?.let { put("bulletin", it) }
        }.toString(), token)

    fun publish(token: String, title: String, body: String, stance: String = "authentic",
                bulletin: JSONObject? = null): Reply =
        post("/items", JSONObject().apply {
            put("kind", "claim"); put("title", title); put("body", body); put("stance", stance)
            // A bulletin is only sent alongside a non-empty stance; with stance "" it is dropped
            // even when given.
            if (stance.isNotEmpty() && bulletin != null) put("bulletin", bulletin)
        }.toString(), token)

    // Multipart publish for a photo: metadata + bulletin in form fields,
    // and the JPEG in the `media` part. We build the body manually (no multipart lib).
    fun publishPhoto(
        token: String, title: String, body: String, jpeg: ByteArray,
        stance: String, bulletin: JSONObject?, digest: String,
    ): Reply {
        // Each part opens with "--" plus this boundary and CRLF, then headers, a blank line and
        // the value; the body ends with the boundary followed by "--".
        val boundary = "cercle" + System.currentTimeMillis()
        val sep = "\r\n"
        val out = ByteArrayOutputStream()
        fun field(name: String, value: String) {
            out.write("--$boundary$sep".toByteArray())
            out.write("Content-Disposition: form-data; name=\"$name\"$sep$sep".toByteArray())
            out.write(value.toByteArray()); out.write(sep.toByteArray())
        }
        field("kind", "photo")
        field("title", title); field("body", body); field("stance", stance)
        field("sha256", digest)
        // Unlike vote and publish, the bulletin here is serialized to a string inside a form
        // field.
        if (stance.isNotEmpty() && bulletin != null) field("bulletin", bulletin.toString())
        // media part
        out.write("--$boundary$sep".toByteArray())
        out.write("Content-Disposition: form-data; name=\"media\"; filename=\"photo.jpg\"$sep".toByteArray())
        out.write("Content-Type: image/jpeg$sep$sep".toByteArray())
        out.write(jpeg)
        out.write(sep.toByteArray())
        out.write("--$boundary--$sep".toByteArray())
        // Passes the multipart type explicitly so connect does not fall back to the JSON default.
        return connect("POST", "/items", out.toByteArray(), token,
            "multipart/form-data; boundary=$boundary")
    }

    /**
     * The JSON array is built by hand with json() for each phone; an empty list sends
     * {"phones":[]}.
     */
    fun directory(token: String, phones: List<String>): Reply =
        post("/directory", "{\"phones\":[" + phones.joinToString(",") { json(it) } + "]}", token)

    // ---- Chutier : recherche serveur ----
    fun search(token: String, q: String): Reply =
        get("/search?q=" + URLEncoder.encode(q, "UTF-8"), token)

    // ---- Tranche : exclure/réintégrer un nœud ----
    fun exclude(token: String, nodeId: String): Reply =
        post("/slice/exclude", obj("node_id" to nodeId), token)
    fun include(token: String, nodeId: String): Reply =
        post("/slice/include", obj("node_id" to nodeId), token)

    // ---- la toile (réseau) ----
    fun network(token: String): Reply = get("/network", token)

    // ---- le catalogue d'un nœud ----
    fun node(token: String, nodeId: String): Reply =
        get("/nodes/" + URLEncoder.encode(nodeId, "UTF-8"), token)

    fun item(itemId: Int, token: String? = null): Reply = get("/items/$itemId", token)

    // Report an item with a written reason.
    fun report(token: String, itemId: Int, reason: String): Reply =
        post("/items/$itemId/report", obj("reason" to reason), token)

    fun bulletin(token: String, itemId: Int, nodeId: String): Reply =
        get("/items/$itemId/bulletin/" + URLEncoder.encode(nodeId, "UTF-8"), token)

    fun relays(): Reply = get("/relays")

    // Announces this node's reachable listener endpoint; host and port are
    // only sent when set.
    fun announceReach(token: String, host: String = "", port: Int = 0): Reply =
        post("/reach", JSONObject().apply {
            if (host.isNotBlank()) put("host", host)
            // A port of 0 or below is omitted, so calling with the defaults posts "{}".
            if (port > 0) put("port", port)
        }.toString(), token)

    // Probe: does this peer look reachable?
    fun probeReach(token: String, pubkey: String = ""): Reply =
        post("/reach/probe", JSONObject().apply {
            if (pubkey.isNotBlank()) put("pubkey", pubkey)
        }.toString(), token)

    // Pairing close: posts the scanned pairing token with our own token.
    fun pairConfirm(token: String, pairToken: String): Reply =
        post("/pair/confirm", obj("token" to pairToken), token)

    fun health(): Reply = get("/health")

    // Downloads the APK from the public https origin of base, streaming it
    // straight to dest. Returns Reply: 2xx=ok | 404=no APK published | 0=net or bad file.
    fun downloadApk(dest: File): Reply {
        // Any earlier file at dest is removed first, so on every failure path below no file is
        // left behind.
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()
        val conn = try {
            (URL(apkUrl()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; instanceFollowRedirects = true
                // Longer timeouts than connect's 15 s and 20 s, since the body is a whole package
                // read in one request.
                connectTimeout = 30_000; readTimeout = 180_000
                setRequestProperty("Accept", "application/vnd.android.package-archive")
            }
        } catch (e: Exception) { return Reply(0, "{\"error\":\"réseau\"}") }
        var code = 0
        try {
            // If the status cannot be read, code stays 0, falls outside 2xx and returns Reply(0,
            // apk error) after deleting dest; a 404 comes back as Reply(404, ...).
            code = try { conn.responseCode } catch (e: Exception) { 0 }
            if (code !in 200..299) { dest.delete(); return Reply(code, "{\"error\":\"apk\"}") }
            val ins: InputStream? = conn.inputStream
            if (ins == null) { dest.delete(); return Reply(0, "{\"error\":\"réseau\"}") }
            FileOutputStream(dest).use { out -> ins.copyTo(out) }   // streams to disk
            // Reject a file that is too small or doesn't start with the ZIP magic "PK".
            val len = dest.length()
            // Files under 100000 bytes are treated as truncated; this also guarantees the header
            // read below has bytes to read.
            if (len < 100_000) { dest.delete(); return Reply(0, "{\"error\":\"apk_incomplet\"}") }
            run {
                val magic = ByteArray(4)
                val n = FileInputStream(dest).use { it.read(magic) }
                // The return inside run exits downloadApk itself, because run is inline.
                if (n < 2 || magic[0] != 0x50.toByte() || magic[1] != 0x4b.toByte()) {
                    dest.delete(); return Reply(0, "{\"error\":\"apk_invalide\"}")
                }
            }
            // On success the body reports the byte count, e.g. {"ok":true,"bytes":5242880}.
            return Reply(code, "{\"ok\":true,\"bytes\":$len}")
        } catch (e: Exception) {
            dest.delete(); return Reply(0, "{\"error\":\"réseau\"}")
        } finally {
            conn.disconnect()
        }
    }

    // ---- transport ----
    private fun get(path: String, bearer: String? = null): Reply = connect("GET", path, null, bearer)
    private fun post(path: String, body: String?, bearer: String? = null): Reply =
        connect("POST", path, body?.toByteArray(Charsets.UTF_8), bearer, JSON)

    /**
     * Returns status 0 when the connection or body write fails, or when the response text cannot
     * be read; otherwise the real status with whatever text the server sent.
     */
    private fun connect(method: String, path: String, body: ByteArray?, bearer: String?,
                        contentType: String? = JSON): Reply {
        val conn = try {
            (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method; instanceFollowRedirects = true
                connectTimeout = 15_000; readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
                    // Writing the body here sends the request; on failure the connection is closed
                    // before rethrowing into the outer catch, which turns it into status 0.
                    try { outputStream.use { it.write(body) } } catch (e: Exception) { disconnect(); throw e }
                }
            }
        } catch (e: Exception) {
            return Reply(0, "{\"error\":\"réseau\"}")
        }
        return try {
            // A status read failure still leaves the body read to run, so the Reply can carry code
            // 0 with text.
            val code = try { conn.responseCode } catch (e: Exception) { 0 }
            try {
                // errorStream is non-null for error statuses, so 4xx and 5xx bodies are returned
                // as text with their code instead of raising.
                val stream = conn.errorStream ?: conn.inputStream
                val text = stream?.bufferedReader()?.readText() ?: ""
                Reply(code, text)
            } catch (e: Exception) {
                // A read failure reports 0 even when a status was already received.
                Reply(0, "{\"error\":\"réseau\"}")
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Later pairs with a repeated key replace earlier ones, since JSONObject.put overwrites.
     */
    private fun obj(vararg pairs: Pair<String, String>): String =
        JSONObject().apply { for ((k, v) in pairs) put(k, v) }.toString()
    /**
     * Backslashes are doubled before quotes are escaped; in the other order the backslash added
     * for a quote would itself be doubled. For example a"b becomes "a\"b".
     */
    private fun json(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
