package com.mivifen.cercle.feed

object Slice {

    /** The never-empty majority threshold for an n-validator slice. */
    fun majorityThreshold(n: Int): Int = (if (n < 1) 1 else n) / 2 + 1

    /** The slice-trust set: [self] plus [book] and [extras], minus anyone in [excluded]. */
    fun trusted(self: String, book: Set<String>, extras: Set<String>, excluded: Set<String>): Set<String> =
        ((setOf(self) + book + extras) - excluded)
}
