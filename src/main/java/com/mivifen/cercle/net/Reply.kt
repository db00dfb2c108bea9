package com.mivifen.cercle.net

import org.json.JSONObject

/**
 * La réponse brute du serveur : un statut et un corps. Le code 0 signale une
 * panne réseau. On lit le JSON seulement s'il commence par `{`.
 */
data class Reply(val code: Int, val body: String) {
    val ok: Boolean get() = code in 200..299

    fun json(): JSONObject {
        val t = body.trim()
        // Empty bodies, arrays, HTML and malformed JSON all yield an empty object, so callers
        // never see a parse exception.
        if (t.isEmpty() || t[0] != '{') return JSONObject()
        return try {
            JSONObject(t)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /** Le message d'erreur lisible. */
    fun err(): String {
        val e = json().optString("error")
        // A non-blank server "error" field wins over the status-based fallback.
        if (e.isNotBlank()) return e
        return if (code == 0) "réseau" else "erreur $code"
    }
}
