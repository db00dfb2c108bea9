package com.mivifen.cercle.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

// Local contact reader.
//
// READ_CONTACTS is never requested here: this object only reads when
// [hasPermission] is true.
object ContactBook {

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Distinct, non-empty phone numbers from the device address book, or
     *  empty if the runtime permission is not held. */
    fun phones(ctx: Context): List<String> {
        // Without the permission the query would throw a SecurityException, so the caller gets an
        // empty list instead.
        if (!hasPermission(ctx)) return emptyList()
        // A LinkedHashSet drops repeated numbers and keeps the first-seen cursor order. Numbers
        // are compared as trimmed text, not normalised.
        val out = LinkedHashSet<String>()
        val uri: Uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val cr = ctx.contentResolver
        cr.query(
            uri,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null,
        )?.use { c ->
            val col = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            // A missing column gives -1, and reading it would throw.
            if (col >= 0) {
                while (c.moveToNext()) {
                    val raw = c.getString(col)?.trim().orEmpty()
                    if (raw.isNotEmpty()) out.add(raw)
                }
            }
        }
        return out.toList()
    }
}
