package com.mivifen.cercle.net

/**
 * L'hôte et la racine de l'API du serveur, figés en code.
 */
object Seeds {
    const val HOST = "seeds.example"
    /**
     * Built from HOST at compile time, so changing HOST moves every endpoint.
     */
    const val API = "https://$HOST/api/v1"
}
