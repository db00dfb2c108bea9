/*
 * Registers a fake contacts provider and checks ContactBook.phones. It must be empty until
 * READ_CONTACTS is granted; after that, numbers come back trimmed, with empty, blank and null
 * values dropped and a repeated number kept once, in first-seen order.
 */
package com.mivifen.cercle.contacts

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactBookTest {

    /**
     * Ignores every query argument and returns the same one-column cursor; the write methods do
     * nothing.
     */
    class Phones : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER)).apply {
                // After trimming, the first and fourth rows are equal; the second, fifth and sixth
                // are empty, null or blank.
                for (n in listOf(" +33 6 01 ", "", "+33 6 02", "+33 6 01", null, "  ")) addRow(arrayOf<Any?>(n))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun phonesOnlyWithPermission() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(Phones::class.java, ContactsContract.AUTHORITY)
        // The provider is already registered, so the empty result comes from the missing
        // permission.
        assertTrue(ContactBook.phones(app).isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertTrue(ContactBook.hasPermission(app))
        assertEquals(listOf("+33 6 01", "+33 6 02"), ContactBook.phones(app))
    }
}
