package com.zenlavik.videocallwidgetforwhatsapp

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log
import android.util.TypedValue
import android.widget.RemoteViews
import com.google.gson.Gson
import java.io.InputStream

// Global variables
const val PREF_DB_NAME = "contacts_db"
const val TAG = "VideoCallWidget"

// Common methods used
/**
 * This method gets all the hidden contact links (contact ids) in the supported video call apps for the provided contact
 * The main contact needs to be provided because we need to match the phone number that is used
 * when considering in which position will the record be saved (first, we try to provide what seems
 * to be the phone number, which is usually the one shown in the main widget)
 */
fun getContactLinksForSupportedApps(contactPhoneUri: Uri, contentResolver: ContentResolver) : ArrayList<Contact> {
    // Query to get the contactId for the provided contact


    contentResolver.query(contactPhoneUri, arrayOf(ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
        null, null, null)?.apply {
        // Only the first row of the phone lookup is used.
        moveToFirst()
        val contactId = getLong(getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))
        // Keeps digits only, so spaces, dashes or "+" in the stored number don't affect the suffix
        // match below.
        val contactMainNumber = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).filter { it.isDigit() }
        val contactMainName = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME))
        close()

        // To avoid having a hardcoded mime, let's check the available entries
        val mimeTypes = VideoAppTypes.values().map {
            it.mimeType
        }.toMutableList()

        // Generate query params dynamically
        val placeholders = mimeTypes.joinToString(", ", "(", ")") { "?" }
        // The contact id fills the first "?" and each mime type fills one placeholder, in the same
        // order. With one type this gives "(?)" and args [id, mime].
        val selectionArgs = arrayOf(contactId.toString()) + mimeTypes

        // Call content provider to check which links are available with the previous mimedata for this contact
        val contactList = ArrayList<Contact>()
        contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(
                ContactsContract.Contacts._ID, //id for the row, not the contactId
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} IN $placeholders",
            selectionArgs,
            null
        )?.apply {
            // Finally, record the results
            val contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI,
                contactId
            )
            while (moveToNext()) {
                val videoAppContactId = getString(0)
                val videoAppMimeType = getString(getColumnIndex(ContactsContract.Data.MIMETYPE))
                // The query only returns rows whose mime type comes from VideoAppTypes, so
                // getByMime finds a match here.
                val videoAppSupported = VideoAppTypes.getByMime(videoAppMimeType)!!
                val videoAppNumber = getString(getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                Log.i(TAG, "Id is: $contactId, app: $videoAppSupported, number: $videoAppNumber")
                // By default a row is appended in query order.
                var newPosition = contactList.size
                // A WhatsApp row whose number before "@" ends with the main number's last four
                // digits goes to index 0. For "+34 600 111 222" the suffix is "1222". A later
                // match pushes an earlier one down.
                if(videoAppSupported == VideoAppTypes.WHATSAPP) {
                    // Try to match the phone number by the last four digits with the one of the main as
                    // a first option
                    if(videoAppNumber.split("@")[0].endsWith(contactMainNumber.takeLast(4))) newPosition = 0
                }
                // Width and height of 0 mean no widget size has been remembered yet.
                contactList.add(newPosition, Contact(contactId, contactUri.toString(), contactMainName, videoAppSupported, videoAppContactId, 0, 0))
            }
            close()
        }
        return contactList
    }

    // Only reached when the first query returns a null cursor.
    throw NullPointerException()
}

/**
 * This method updates the widget with the contact's photo (or initials) and its video call shortcut
 */
fun updateContactShortcut(contacts: Contacts, appWidgetId: Int, context: Context, appWidgetManager: AppWidgetManager) {

    // Construct the RemoteViews object
    val views = RemoteViews(context.packageName, R.layout.initial_layout)

    // If no contact is stored for this widget id, the widget is left untouched.
    contacts.contactList[appWidgetId]?.apply {

        // Intent to start the video call
        val shortcutIntent =
            Intent().setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/$idInApp"), "vnd.android.cursor.item/vnd.com.whatsapp.video.call")
                .setPackage("com.whatsapp")
        val pending = PendingIntent.getActivity(context, 0, shortcutIntent, 0)
        views.setOnClickPendingIntent(R.id.imageButton, pending)



        // May be null when the contact has no photo. The finally block below closes it on every
        // path.
        val photoStream = openContactPhoto(this, context.contentResolver)
        try {

            views.setTextViewText(R.id.contactName, name)

            // Get current widget dimensions
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            // 40 is used when the host has not supplied the option.
            val heightMax = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 40)
            val heightMin = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40)
            val widthMax = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 40)
            val widthMin = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 40)

            var photo = if (photoStream != null) BitmapFactory.decodeStream(photoStream) else null
            // A null stream, a failed decode or a zero-sized bitmap all fall through to the
            // initials branch.
            if (photoStream != null && photo != null && photo.width != 0 && photo.height != 0) {
                // There's a contact photo
                // Sort out the rounded corner (set to 8dp)
                val cornerRadius = (8 * context.resources.displayMetrics.density).toInt()

                // Get values by orientation
                val widthTemp: Int
                val heightTemp: Int
                // Landscape pairs max width with min height, and portrait pairs min width with max
                // height, matching how AppWidgetManager reports the two orientations.
                when (context.resources.configuration.orientation) {
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        widthTemp = widthMax
                        heightTemp = heightMin
                    }
                    else -> {
                        widthTemp = widthMin
                        heightTemp = heightMax
                    }
                }

                // If there are no current values, use last remembered or fallback to the photo size
                var initialWidth = widthTemp
                var initialHeight =  heightTemp
                // The size is persisted only when both values are non-zero, so later updates that
                // arrive without options can reuse it.
                if(widthTemp != 0 && heightTemp != 0) {
                    // Save current dimensions for future usage
                    lastWidth = initialWidth
                    lastHeight = initialHeight
                    saveContacts(contacts, context)
                } else {
                    // Fallback order: the remembered size, then the photo's own size.
                    if(lastWidth != 0 && lastHeight != 0) {
                        initialWidth = lastWidth
                        initialHeight = lastHeight
                    } else {
                        initialWidth = photo.width
                        initialHeight = photo.height
                    }
                }

                // Use the current last width and height to properly square the picture
                photo = getRoundedCornerBitmap(photo, cornerRadius, initialWidth, initialHeight)
                views.setImageViewBitmap(R.id.imageButton, photo)

            } else {
                // There's an error getting the contact photoStream
                Log.e(TAG, "No photo for contact")

                // Calculate an avg size so the initials text fits
                val initials = name.substring(0, 1)
                // Text size is half the smaller of the average width and average height. For width
                // 100–140 and height 80–120 that is min(120, 100) / 2 = 50dp.
                views.setTextViewText(R.id.contactInitials, initials)
                views.setTextViewTextSize(
                    R.id.contactInitials,
                    TypedValue.COMPLEX_UNIT_DIP,
                    (((widthMax + widthMin) / 2).coerceAtMost((heightMax + heightMin) / 2) / 2).toFloat()
                )
            }
        } finally {
            photoStream?.close()
        }


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}

/**
 * This helper method returns the contact photo (small size) for the provided contact
 */
fun openContactPhoto(contact: Contact, contentResolver: ContentResolver): InputStream? {
    // true prefers the high-resolution photo. Returns null when the contact has no photo.
    return ContactsContract.Contacts.openContactPhotoInputStream(
        contentResolver,
        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id),
        true
    )
}

/**
 * A missing "contacts" key yields the JSON of an empty map, so a first run gets an empty Contacts.
 * Returns null only if the preferences object is null.
 */
fun loadContacts(context: Context) : Contacts? {
    context.getSharedPreferences(PREF_DB_NAME, Context.MODE_PRIVATE)?.apply {
        val gson = Gson()
        val contactList = getString("contacts",
            gson.toJson(Contacts(mutableMapOf()))
        ) ?: throw NullPointerException()
        val contactsRetrieved = gson.fromJson(contactList, Contacts::class.java)
        Log.i(TAG, "Recovered ${contactsRetrieved.contactList.size} contacts")
        return contactsRetrieved
    }
    return null
}

/**
 * The whole map is stored as one JSON string under "contacts". apply() writes asynchronously.
 */
fun saveContacts(contactsList: Contacts, context: Context) {
    val mPrefs: SharedPreferences? = context.getSharedPreferences(PREF_DB_NAME, Context.MODE_PRIVATE)
    if(mPrefs != null) {
        Log.i(TAG, "Saving ${contactsList.contactList.size} contacts")
        val editor: SharedPreferences.Editor = mPrefs.edit()
        val gson = Gson()
        val json = gson.toJson(contactsList)
        editor.putString("contacts", json)
        editor.apply()
    }
}

/**
 * This method returns a rounded corners bitmap for the provided bitmap
 */
fun getRoundedCornerBitmap(bitmap: Bitmap, radiusPx: Int, targetWidth: Int, targetHeight: Int): Bitmap {
    // Example: a 400x300 bitmap (1.33) drawn into 100x100 (1.0) has a higher ratio. Width becomes
    // 300*1.0 = 300 and x = 50, so the source rect is 50..350 by 0..300.
    val ratio = (bitmap.width.toFloat() / bitmap.height)
    val requestedRatio = (targetWidth.toFloat() / targetHeight)

    // If ratio is higher than the requested, reduce the width, otherwise reduce the height
    var realRequestedWidth = bitmap.width
    var realRequestedHeight = bitmap.height
    if (ratio < requestedRatio) {
        realRequestedHeight = (bitmap.width / requestedRatio).toInt()
    } else if (ratio > requestedRatio) {
        realRequestedWidth = (bitmap.height * requestedRatio).toInt()
    }

    // Now crop the smaller size with the requested size ratio and finally apply the rounded corner
    val output = Bitmap.createBitmap(
        targetWidth,
        targetHeight, Bitmap.Config.ARGB_8888
    )
    val canvas = Canvas(output)
    val paint = Paint()
    val rect = Rect(0, 0, targetWidth, targetHeight)
    val rectF = RectF(rect)
    val roundPx = radiusPx.toFloat()
    canvas.drawARGB(0, 0, 0, 0)
    paint.isAntiAlias = true
    paint.color = Color.GRAY
    // The opaque gray rounded rect acts as a mask and must be drawn before the bitmap.
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
    val x = (bitmap.width - realRequestedWidth) / 2
    val y = (bitmap.height - realRequestedHeight) / 2
    val realRequestedRect = Rect(x, y, x + realRequestedWidth, y + realRequestedHeight)
    // SRC_IN keeps bitmap pixels only where the mask is opaque, so the corners stay transparent.
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    canvas.drawBitmap(bitmap, realRequestedRect, rect, paint)
    return output
}
