/*
 * Stand-in for the phone's contacts database (authority com.android.contacts), for runs and tests
 * only, never shipped in the app: one in-memory SQLite table of data rows, and every answer comes
 * from it.
 */
package com.zenlavik.videocallwidgetforwhatsapp

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.Data

class ContactsDatabase : ContentProvider() {

    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, " +
                "mimetype TEXT, display_name TEXT, data1 TEXT, data15 BLOB)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val path = uri.pathSegments
        return when {
            // contacts/<id>/photo: the photo blob of that contact
            path[0] == "contacts" -> db.query("data", projection, "contact_id = ? AND mimetype = ?",
                arrayOf(path[1], Photo.CONTENT_ITEM_TYPE), null, null, null)
            // data/<id> and data/phones/<id>: one row
            path.size > 1 -> db.query("data", projection, "_id = ?", arrayOf(path.last()), null, null, null)
            else -> db.query("data", projection, selection, selectionArgs, null, null, sortOrder)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("data", null, values))

    /**
     * The real contacts provider gives each row's MIME type here. This stub always gives null.
     */
    override fun getType(uri: Uri): String? = null

    /**
     * This changes no row and returns 0, unlike the real contacts provider, which updates matching
     * rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        /**
         * Puts a contact in: its phone row, a row per WhatsApp number and a photo row when there is one.
         * Returns the phone row as the picker hands it on, then the WhatsApp rows.
         */
        fun addContact(resolver: ContentResolver, contactId: Long, name: String, phone: String,
                       whatsApp: List<String>, photo: ByteArray? = null): List<Uri> {
            fun row(mimeType: String, data1: String?, data15: ByteArray? = null) = resolver.insert(Data.CONTENT_URI,
                ContentValues().apply {
                    put(Data.CONTACT_ID, contactId)
                    put(Data.MIMETYPE, mimeType)
                    put(Data.DISPLAY_NAME, name)
                    put(Data.DATA1, data1)
                    put(Data.DATA15, data15)
                })!!
            val phoneRow = ContentUris.withAppendedId(Phone.CONTENT_URI, ContentUris.parseId(row(Phone.CONTENT_ITEM_TYPE, phone)))
            val whatsAppRows = whatsApp.map { row(VideoAppTypes.WHATSAPP.mimeType, "$it@s.whatsapp.net") }
            if (photo != null) row(Photo.CONTENT_ITEM_TYPE, null, photo)
            return listOf(phoneRow) + whatsAppRows
        }
    }
}
