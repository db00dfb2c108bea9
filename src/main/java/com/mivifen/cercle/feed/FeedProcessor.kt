package com.mivifen.cercle.feed

/**
 * Duplicate item ids collapse into the set, so repeated claims or votes on one item count once.
 */
object FeedProcessor {

    /** Positive item ids of `claim`/`vote` events authored by one of [contactIds]. */
    fun visibleItemIds(events: List<Event>, contactIds: Set<String>): Set<Long> {
        val ids = HashSet<Long>()
        for (e in events) {
            val iid = e.itemId ?: continue
            if (iid <= 0L) continue
            val author = e.authorId?.takeIf { it.isNotBlank() } ?: continue
            if (author in contactIds && (e.kind == "claim" || e.kind == "vote")) ids.add(iid)
        }
        return ids
    }
}
