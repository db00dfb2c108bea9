package com.mivifen.cercle.feed

import com.mivifen.cercle.Session
import java.security.MessageDigest
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** Local verification of signed bulletins and the seal verdict over them. */
object Tally {

    /** Valid ed25519 over the canonical vote bytes the bulletin carries. */
    fun verifyBulletin(bull: JSONObject, digest: String? = null): Boolean {
        val node = bull.optString("node"); val sig = bull.optString("sig")
        // Hex lengths for a 32-byte ed25519 key and a 64-byte signature; other lengths are
        // rejected before any decoding.
        if (node.length != 64 || sig.length != 128) return false
        // A blank or null digest skips the object check, so the bulletin may cover any object.
        if (digest != null && digest.isNotBlank() && bull.optString("object") != digest) return false
        val q = bull.optJSONObject("q") ?: return false
        val validators = ArrayList<String>().also { list ->
            val a = q.optJSONArray("validators") ?: return false
            for (i in 0 until a.length()) list.add(a.optString(i))
        }
        // The message is rebuilt from the bulletin's own fields, so changing any of them,
        // including validator order, breaks the signature.
        val msg = Session.canonicalVote(
            node, bull.optString("object"), q.optInt("threshold"), validators,
            bull.optString("stance"), bull.optString("ts"))
        // Bad hex or a bad key makes this throw, and that counts as a failed verification rather
        // than an error.
        return try {
            val pub = EdDSAPublicKey(EdDSAPublicKeySpec(Session.fromHex(node), Session.curve()))
            EdDSAEngine(MessageDigest.getInstance("SHA-512")).apply { initVerify(pub); update(msg) }
                .verify(Session.fromHex(sig))
        } catch (e: Exception) { false }
    }

    /**
     * The seal verdict for a digest. Bulletins failing signature verification (skipped when
     * [alreadyChecked]) are counted as rejected. With [viewerQ], the digest is sealed when at least
     * its threshold of its validators signed an `authentic` bulletin. Without it, every authentic
     * signer must have declared a quorum slice that itself holds its threshold of authentic signers.
     */
    fun seal(
        bulletins: List<JSONObject>,
        digest: String,
        alreadyChecked: Boolean = false,
        viewerQ: JSONObject? = null
    ): LocalSeal {
        var rejected = 0
        val valid = ArrayList<JSONObject>()
        for (b in bulletins) {
            if (alreadyChecked || verifyBulletin(b, digest)) valid.add(b) else rejected++
        }

        val authenticNodes = HashSet<String>()
        // node -> (threshold, validators) of its declared quorum slice
        val decls = LinkedHashMap<String, Pair<Int, List<String>>>()
        for (b in valid) {
            val node = b.optString("node")
            if (b.optString("stance") == "authentic" && node.length == 64) authenticNodes.add(node)
            val q = b.optJSONObject("q") ?: continue
            val vals = ArrayList<String>()
            q.optJSONArray("validators")?.let { a -> for (i in 0 until a.length()) a.optString(i)?.let { if (it.length == 64) vals.add(it) } }
            // The threshold is clamped to 1..validator count, so 0 still needs one signer and an
            // oversized value is capped at the slice size.
            if (vals.isNotEmpty()) decls[node] = Pair(q.optInt("threshold").coerceIn(1, vals.size), vals)
        }
        // Viewer's own quorum: count its validators that signed an authentic bulletin against its threshold.
        if (viewerQ != null) {
            val th = viewerQ.optInt("threshold")
            val vals = viewerQ.optJSONArray("validators") ?: JSONArray()
            var members = 0
            var signed = 0
            for (i in 0 until vals.length()) {
                val v = vals.optString(i)
                if (v.length != 64) continue
                members++
                if (authenticNodes.contains(v)) signed++
            }
            // With no well-formed validators, members is 0 and the next line returns no majority
            // whatever the threshold.
            val needed = if (members == 0) 1 else th.coerceIn(1, members)
            val majority = if (members > 0 && signed >= needed) "authentic" else null
            return LocalSeal(majority, valid.size, rejected)
        }
        // Without any declared slice or any authentic signer there is nothing to seal.
        if (decls.isEmpty() || authenticNodes.isEmpty()) return LocalSeal(null, valid.size, rejected)
        // Each authentic signer's slice must itself hold an authentic majority.
        fun sliceOk(s: String): Boolean {
            val d = decls[s] ?: return false
            if (!authenticNodes.contains(s)) return false
            var sign = 0
            for (v in d.second) if (authenticNodes.contains(v)) sign++
            return sign >= d.first
        }
        // One authentic signer without a declared slice, or with a short slice, withholds the seal
        // for everyone.
        val allOk = authenticNodes.all { it in decls && sliceOk(it) }
        return LocalSeal(if (allOk) "authentic" else null, valid.size, rejected)
    }
}
