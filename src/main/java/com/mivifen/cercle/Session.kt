package com.mivifen.cercle

import android.content.Context
import java.security.MessageDigest
import java.security.SecureRandom
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPrivateKey
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec
import org.json.JSONException

/**
 * Identité Cercle : couple de clés **Ed25519** et état de session, stockés dans
 * les préférences locales. La clé publique est l'identité ; le jeton n'est qu'un
 * jeton de session.
 */
class Session(ctx: Context) {

    private val app = ctx.applicationContext
    private val prefs = ctx.getSharedPreferences("cercle", Context.MODE_PRIVATE)

    // Liste de mots de [Mnemonic], chargée à la demande.
    private val words by lazy { Mnemonic.load(app) }

    /** Marque de custodie reçue du serveur ; "" si absente. */
    var custody: String
        get() = prefs.getString("custody", "") ?: ""
        set(v) = prefs.edit().putString("custody", v).apply()

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) = prefs.edit().putString("token", v).apply()

    var phone: String
        get() = prefs.getString("phone", "") ?: ""
        set(v) = prefs.edit().putString("phone", v).apply()

    /** Pseudonyme optionnel ; "" tant que vide. */
    var name: String
        get() = prefs.getString("name", "") ?: ""
        set(v) = prefs.edit().putString("name", v).apply()

    /** Identifiant de nœud ; "" si pas encore posé. */
    var nodeId: String
        get() = prefs.getString("node_id", "") ?: ""
        set(v) = prefs.edit().putString("node_id", v).apply()

    var lastCrash: String
        get() = prefs.getString("last_crash", "") ?: ""
        set(v) = prefs.edit().putString("last_crash", v).apply()

    /** Libellé de la locale choisie ("" = automatique). */
    var uiLang: String
        get() = prefs.getString("ui_lang", "") ?: ""
        set(v) = prefs.edit().putString("ui_lang", v).apply()

    /** Ensemble séparé par virgules des ids de votes déjà notifiés. */
    var seenVotes: String
        get() = prefs.getString("seen_votes", "") ?: ""
        set(v) = prefs.edit().putString("seen_votes", v).apply()

    /** Fil d'annonces affiché en cartes (true) au lieu de la liste brute. */
    var feedCards: Boolean
        get() = prefs.getBoolean("feed_cards", false)
        set(v) = prefs.edit().putBoolean("feed_cards", v).apply()

    /** Items cachés au fil : ids d'annonces séparés par des virgules, gardés
        uniquement sur l'appareil. */
    var hiddenItems: String
        get() = prefs.getString("hidden_items", "") ?: ""
        set(v) = prefs.edit().putString("hidden_items", v).apply()

    /** Vérification en attente : téléphone, secret, identifiant tg et échéance. */
    var pendingVerifyPhone: String
        get() = prefs.getString("verify_phone", "") ?: ""
        set(v) = prefs.edit().putString("verify_phone", v).apply()
    var pendingVerifySecret: String
        get() = prefs.getString("verify_secret", "") ?: ""
        set(v) = prefs.edit().putString("verify_secret", v).apply()
    var pendingVerifyTg: String
        get() = prefs.getString("verify_tg", "") ?: ""
        set(v) = prefs.edit().putString("verify_tg", v).apply()
    var pendingVerifyUntil: Long
        get() = prefs.getLong("verify_until", 0)
        set(v) = prefs.edit().putLong("verify_until", v).apply()
    fun clearPendingVerify() = prefs.edit().remove("verify_phone")
        .remove("verify_secret").remove("verify_tg").remove("verify_until").apply()

    fun hiddenSet(): Set<String> = hiddenItems.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    /** Horodatage (ms) du masquage par id. */
    var hiddenAt: String
        get() = prefs.getString("hidden_at", "") ?: ""
        set(v) = prefs.edit().putString("hidden_at", v).apply()
    fun hiddenAtMap(): Map<String, Long> = hiddenAt.split(';').mapNotNull {
        val p = it.split('='); if (p.size == 2) p[0] to (p[1].toLongOrNull() ?: 0L) else null
    }.toMap()
    fun hideItem(id: Int) {
        hiddenItems = (hiddenSet() + id.toString()).joinToString(",")
        val m = hiddenAtMap().toMutableMap(); m[id.toString()] = System.currentTimeMillis()
        hiddenAt = m.entries.joinToString(";") { "${it.key}=${it.value}" }
    }
    fun unhideItem(id: Int) {
        hiddenItems = (hiddenSet() - id.toString()).joinToString(",")
        val m = hiddenAtMap().toMutableMap(); m.remove(id.toString())
        hiddenAt = m.entries.joinToString(";") { "${it.key}=${it.value}" }
    }
    /** Ids cachés, du plus récemment masqué au plus ancien. */
    fun hiddenOrder(): List<Int> {
        val ts = hiddenAtMap()
        return hiddenSet().mapNotNull { it.toIntOrNull() }.sortedByDescending { ts[it.toString()] ?: 0L }
    }

    /** Graine de l'ordre mélangé du fil, tenue en mémoire seulement : stable
        tant que le processus vit, neuve après chaque relance. */
    fun feedSeed(): String {
        if (memorySeed.isEmpty()) memorySeed = java.util.UUID.randomUUID().toString()
        return memorySeed
    }

    /** URL de base du relais d'identité. Vide ⇒ l'adresse par défaut. */
    var apiBase: String
        get() {
            val raw = (prefs.getString("relay_api", "") ?: "").trim().trimEnd('/')
            if (raw.isEmpty()) return "https://relay.example/api/v1"
            return raw
        }
        set(v) { prefs.edit().putString("relay_api", v.trim().trimEnd('/')).apply() }

    /** Vrai si une paire Ed25519 (64 caractères hex chacune) est stockée. */
    fun hasKeys() = (prefs.getString("pubkey", "") ?: "").length == 64 && (prefs.getString("privkey", "") ?: "").length == 64

    fun pubkey() = prefs.getString("pubkey", "") ?: ""

    fun exportPriv() = prefs.getString("privkey", "") ?: ""

    private fun privkey() = prefs.getString("privkey", "") ?: ""

    /**
     * Passphrase Cercle de cette identité — la clé privée encodée en mots par
     * [Mnemonic]. Vide tant qu'aucune paire n'existe.
     */
    fun mnemonic(): String {
        if (!hasKeys()) return ""
        return Mnemonic.encode(fromHex(exportPriv()), words)
    }

    /**
     * Importe une clé privée lue dans [raw] par [Mnemonic.parseSecret]. La clé
     * publique en est déduite. Renvoie false si [raw] est illisible.
     */
    fun importSecret(raw: String): Boolean {
        val priv = Mnemonic.parseSecret(raw, words) ?: return false
        val spec = curve()
        val k = EdDSAPrivateKey(EdDSAPrivateKeySpec(priv, spec))
        val pub = EdDSAPublicKey(EdDSAPublicKeySpec(k.abyte, spec)).abyte
        applyKeys(toHex(pub), toHex(priv))
        return hasKeys()
    }

    /** Crée une paire Ed25519 si absente. */
    fun createKeys() {
        if (hasKeys()) return
        val spec = curve()
        val seed = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val privKey = EdDSAPrivateKey(EdDSAPrivateKeySpec(seed, spec))
        val pubKey = EdDSAPublicKey(EdDSAPublicKeySpec(privKey.abyte, spec)).abyte
        val pub = toHex(pubKey)
        val priv = toHex(seed)
        if (pub.length != 64 || priv.length != 64) throw IllegalStateException("clé Ed25519 illisible")
        prefs.edit().putString("privkey", priv).putString("pubkey", pub).apply()
    }

    /** Vrai si une paire existe et que sa clé publique égale [expect]. */
    fun matchesPubkey(expect: String): Boolean {
        val e = expect.trim().lowercase()
        return hasKeys() && pubkey() == e
    }

    /** Signe [message] avec la clé Ed25519 de l'identité. */
    fun signMessage(message: ByteArray): String = sign(message)

    /**
     * Bulletin de vote signé de la clé de l'identité : [digest] est l'objet voté,
     * [stance] la position, [q] fournit le seuil et les validateurs du quorum.
     */
    @Throws(JSONException::class)
    fun voteBulletin(digest: String, stance: String, q: org.json.JSONObject): org.json.JSONObject {
        val validators = arrayListOf<String>()
        val va = q.optJSONArray("validators") ?: org.json.JSONArray()
        for (i in 0 until va.length()) validators.add(va.optString(i))
        validators.sort()
        val ts = isoNow()
        val node = pubkey()
        val threshold = q.optInt("threshold")
        val sig = sign(canonicalVote(node, digest, threshold, validators, stance, ts))
        return org.json.JSONObject().apply {
            put("type", "cercle.vote/1")
            put("node", node)
            put("object", digest)
            put("stance", stance)
            put("q", org.json.JSONObject().apply {
                put("threshold", threshold)
                put("validators", org.json.JSONArray().also { g -> validators.forEach { g.put(it) } })
            })
            put("ts", ts)
            put("sig", sig)
        }
    }

    // Signature Ed25519 (SHA-512) de [message] par la clé privée stockée, en hex.
    private fun sign(message: ByteArray): String {
        val spec = curve()
        val k = EdDSAPrivateKey(EdDSAPrivateKeySpec(fromHex(privkey()), spec))
        val s = EdDSAEngine(MessageDigest.getInstance("SHA-512"))
        s.initSign(k); s.update(message)
        return toHex(s.sign())
    }

    /** Applique une paire obtenue ailleurs ; ignorée si l'une des clés n'a pas 64 caractères. */
    fun applyKeys(pub: String, priv: String) {
        val p = pub.trim().lowercase(); val k = priv.trim().lowercase()
        if (p.length == 64 && k.length == 64) prefs.edit().putString("pubkey", p).putString("privkey", k).apply()
    }

    /** Applique l'objet `keys` de [j] : marque de custodie si présente, puis la paire. */
    fun applyKeysFrom(j: org.json.JSONObject) {
        val keys = j.optJSONObject("keys") ?: return
        keys.optString("custody").takeIf { it.isNotEmpty() }?.let { custody = it }
        applyKeys(keys.optString("pubkey"), keys.optString("privkey"))
    }

    fun clearAuth() { prefs.edit().remove("token").remove("node_id").apply() }

    companion object {
        @Volatile
        var memorySeed: String = ""

        fun curve(): EdDSANamedCurveSpec =
            EdDSANamedCurveTable.getByName(EdDSANamedCurveTable.ED_25519) ?: throw IllegalStateException("courbe Ed25519 absente")

        /** Digest d'un contenu attesté : [sha] s'il est un hex de 64 caractères,
         *  sinon sha256("cercle.claim/1\n" + kind + "\n" + title + "\n" + body). */
        fun claimDigest(kind: String, title: String, body: String, sha: String): String {
            val s = sha.trim().lowercase()
            if (s.length == 64 && s.all { it in "0123456789abcdef" }) return s
            val m = MessageDigest.getInstance("SHA-256")
            return toHex(m.digest("cercle.claim/1\n$kind\n$title\n$body".toByteArray(Charsets.UTF_8)))
        }

        /** Octets canoniques à signer pour un vote. */
        fun canonicalVote(node: String, obj: String, threshold: Int, validators: List<String>, stance: String, ts: String): ByteArray {
            val vs = validators.sorted().joinToString(",") { jsonStr(it) }
            val quorum = "{\"threshold\":$threshold,\"validators\":[$vs]}"
            val json = "{\"node\":${jsonStr(node)},\"object\":${jsonStr(obj)},\"q\":" + quorum +
                ",\"stance\":${jsonStr(stance)},\"ts\":" + "${jsonStr(ts)},\"type\":${jsonStr("cercle.vote/1")}}"
            return json.toByteArray(Charsets.UTF_8)
        }

        /** Chaîne JSON *échappée*. */
        private fun jsonStr(s: String): String {
            val sb = StringBuilder(s.length + 2).append('"')
            for (ch in s) when (ch) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000c' -> sb.append("\\f")
                else -> if (ch.code < 0x20) sb.append(String.format("\\u%04x", ch.code)) else sb.append(ch)
            }
            return sb.append('"').toString()
        }

        private fun isoNow(): String {
            val f = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
            f.timeZone = java.util.TimeZone.getTimeZone("UTC")
            return f.format(java.util.Date())
        }

        fun toHex(raw: ByteArray) = raw.joinToString("") { "%02x".format(it) }

        fun fromHex(hex: String): ByteArray {
            val out = ByteArray(hex.length / 2)
            for (i in hex.indices step 2) out[i / 2] = hex.substring(i, i + 2).toInt(16).toByte()
            return out
        }
    }
}
