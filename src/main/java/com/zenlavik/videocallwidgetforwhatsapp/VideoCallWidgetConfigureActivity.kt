/*
 * Runs the widget's configuration by first marking the result cancelled, asking for READ_CONTACTS
 * if it is missing, then opening the phone-number picker. When a picked row comes back, its
 * video-call links come from getContactLinksForSupportedApps. The first link is stored under this
 * widget id in the contacts from loadContacts, saved, and drawn with updateContactShortcut, and
 * only then does RESULT_OK return with the widget id. A refusal, a cancelled picker or a contact
 * with no link each finish with the earlier RESULT_CANCELED.
 */
package com.zenlavik.videocallwidgetforwhatsapp

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.Toast

/**
 * Opened by the launcher when a widget is added: picks the phone contact that the widget calls
 */
class VideoCallWidgetConfigureActivity : Activity() {

    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the user leaves before a contact is stored, the widget isn't added
        setResult(RESULT_CANCELED)
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) pickContact()
        else requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty grantResults gives null from firstOrNull, so an interrupted request finishes
        // like a refusal.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) pickContact() else finish()
    }

    private fun pickContact() {
        startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val contactPhoneUri = data?.data
        if (resultCode != RESULT_OK || contactPhoneUri == null) return finish()

        // The first link is the WhatsApp number that matches the picked phone number
        val contact = getContactLinksForSupportedApps(contactPhoneUri, contentResolver).firstOrNull()
        if (contact == null) {
            Toast.makeText(this, R.string.no_video_call_link, Toast.LENGTH_SHORT).show()
            return finish()
        }
        // The contact is saved under this widget id so that VideoCallWidget.onUpdate, which reads
        // through loadContacts, can redraw it after later updates or resizes.
        val contacts = loadContacts(this)!!
        contacts.contactList[appWidgetId] = contact
        saveContacts(contacts, this)
        updateContactShortcut(contacts, appWidgetId, this, AppWidgetManager.getInstance(this))

        // The launcher expects the widget id back in the result before it keeps the widget.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        finish()
    }

    companion object {
        const val REQUEST_CODE = 1
    }
}
