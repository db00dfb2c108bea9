package com.mivifen.cercle.feed

/** A seal verdict for a digest: the majority stance, if any, and the verified/rejected bulletin counts. */
data class LocalSeal(val majority: String?, val verified: Int, val rejected: Int)
