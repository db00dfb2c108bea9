package com.mivifen.cercle.feed

/** A ledger event, just the fields the eligibility core reads. */
data class Event(val id: Long, val kind: String, val authorId: String?, val itemId: Long?)
