/*
 * Runs the widget end to end under Robolectric against the ContactsDatabase provider. Each test
 * adds contact rows, lets the shadow AppWidgetManager create a widget, launches the configuration
 * activity and answers its picker. It then checks the activity result, the stored contact, the
 * drawn views or the started call intent. Because views are recreated on every update, getViewFor
 * reflects the latest RemoteViews the provider sent.
 */
package com.zenlavik.videocallwidgetforwhatsapp

import android.Manifest.permission.READ_CONTACTS
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.*
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.widget.ImageButton
import android.widget.RemoteViews
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoCallWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val launcher = shadowOf(manager)
    /**
     * Incremented before each insert, so within one test every contact gets its own id, starting
     * at 1.
     */
    private var contactId = 0L

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(ContactsDatabase::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(READ_CONTACTS)
        // Every update draws the widget anew from what the provider hands on
        launcher.setAlwaysRecreateViewsDuringUpdate(true)
    }

    /**
     * Returns the phone row that the picker would hand on, then one row per WhatsApp number in the
     * given order. The photo is read from stubs/photo.png relative to the working directory.
     */
    private fun contact(phone: String, vararg whatsApp: String, photo: Boolean = false) = ContactsDatabase.addContact(
        app.contentResolver, ++contactId, "Bob Jones", phone, whatsApp.toList(), if (photo) File("stubs/photo.png").readBytes() else null)

    // Portrait: the launcher's minimum width and maximum height
    private fun options(width: Int, height: Int) = Bundle().apply {
        putInt(OPTION_APPWIDGET_MIN_WIDTH, width)
        putInt(OPTION_APPWIDGET_MAX_HEIGHT, height)
    }

    private fun launch(widgetId: Int) = Robolectric.buildActivity(VideoCallWidgetConfigureActivity::class.java,
        Intent().putExtra(EXTRA_APPWIDGET_ID, widgetId)).setup().get()

    // The launcher adds a widget and opens the configuration activity, the picker answers (null: cancelled)
    private fun configure(picked: Uri?): Pair<Int, Activity> {
        val widgetId = launcher.createWidget(VideoCallWidget::class.java, R.layout.initial_layout)
        // The size is set before launch so that drawing has a size to scale the photo to; 120 by
        // 160 is what widgetShowsNameWithPhotoOrInitials expects.
        manager.updateAppWidgetOptions(widgetId, options(120, 160))
        val activity = launch(widgetId)
        // With READ_CONTACTS granted in setUp, the first activity started for result is the
        // picker.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, picker.data)
        shadowOf(activity).receiveResult(picker, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK,
            Intent().setData(picked))
        return widgetId to activity
    }

    private fun text(widgetId: Int, viewId: Int) = launcher.getViewFor(widgetId).findViewById<TextView>(viewId)!!.text.toString()
    private fun button(widgetId: Int) = launcher.getViewFor(widgetId).findViewById<ImageButton>(R.id.imageButton)!!
    private fun photoSize(widgetId: Int) = (button(widgetId).drawable as BitmapDrawable).bitmap.let { it.width to it.height }

    @Test
    fun addingWidgetStoresPickedContact() {
        val rows = contact("+44 7700 900123", "447700900123")
        val (widgetId, activity) = configure(rows[0])

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, 0))
        // The stored idInApp is the last segment of the WhatsApp data row (rows[1]), not of the
        // picked phone row.
        assertEquals(rows[1].lastPathSegment, loadContacts(app)!!.contactList[widgetId]!!.idInApp)
    }

    @Test
    fun noLinkCancelledPickerOrRefusedPermissionStoreNothing() {
        // A contact with no WhatsApp numbers yields no links, so the activity shows the toast and
        // finishes.
        val noLink = configure(contact("+1 202 555 0143")[0]).second
        assertEquals(app.getString(R.string.no_video_call_link), ShadowToast.getTextOfLatestToast())
        val cancelled = configure(null).second

        shadowOf(app).denyPermissions(READ_CONTACTS)
        val refused = launch(0)
        assertEquals(READ_CONTACTS, shadowOf(refused).lastRequestedPermission.requestedPermissions[0])
        refused.onRequestPermissionsResult(1, arrayOf(READ_CONTACTS), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Taken as the permission request, so the next assertion checks that no picker followed
        // the refusal.
        shadowOf(refused).nextStartedActivityForResult // the permission request
        assertNull(shadowOf(refused).nextStartedActivityForResult)

        for (activity in listOf(noLink, cancelled, refused)) {
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        }
        assertTrue(loadContacts(app)!!.contactList.isEmpty())
    }

    @Test
    fun whatsAppNumberEndingLikePickedNumberComesFirst() {
        // A number of fewer than four digits is matched whole
        for (phone in listOf("+34 612 345 678", "678")) {
            // 34612345678 ends with the picked digits in both cases (612345678, then 678), while
            // 34699111222 does not, so rows[2] is expected before rows[1].
            val rows = contact(phone, "34699111222", "34612345678")
            val links = getContactLinksForSupportedApps(rows[0], app.contentResolver)
            assertEquals(listOf(rows[2], rows[1]).map { it.lastPathSegment }, links.map { it.idInApp })
        }
    }

    @Test
    fun widgetShowsNameWithPhotoOrInitials() {
        val withPhoto = configure(contact("+44 7700 900123", "447700900123", photo = true)[0]).first
        val noPhoto = configure(contact("+34 612 345 678", "34612345678")[0]).first

        assertEquals("Bob Jones", text(withPhoto, R.id.contactName))
        // The bitmap takes the minimum width 120 and maximum height 160 set in configure.
        assertEquals(120 to 160, photoSize(withPhoto))
        // Without a photo, the initials view is expected to show just "B" for "Bob Jones".
        assertEquals("B", text(noPhoto, R.id.contactInitials))
    }

    @Test
    fun tapStartsWhatsAppVideoCall() {
        val rows = contact("+44 7700 900123", "447700900123")
        button(configure(rows[0]).first).performClick()

        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, call.action)
        // The call targets the WhatsApp data row by its contacts URI, with the video call MIME
        // type and the WhatsApp package set explicitly.
        assertEquals("content://com.android.contacts/data/${rows[1].lastPathSegment}", call.dataString)
        assertEquals("vnd.android.cursor.item/vnd.com.whatsapp.video.call", call.type)
        assertEquals("com.whatsapp", call.`package`)
    }

    @Test
    fun updateAndResizeRedrawStoredContact() {
        val widgetId = configure(contact("+44 7700 900123", "447700900123", photo = true)[0]).first

        // After a restart the launcher shows the initial layout, until a new provider draws the stored contact
        manager.updateAppWidget(widgetId, RemoteViews(app.packageName, R.layout.initial_layout))
        // AppWidgetProvider.onReceive dispatches ACTION_APPWIDGET_UPDATE to onUpdate, so a fresh
        // provider redraws from the stored contact alone.
        VideoCallWidget().onReceive(app, Intent(ACTION_APPWIDGET_UPDATE)
            .putExtra(EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        assertEquals("Bob Jones", text(widgetId, R.id.contactName))

        manager.updateAppWidgetOptions(widgetId, options(200, 100))
        VideoCallWidget().onReceive(app, Intent(ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(EXTRA_APPWIDGET_ID, widgetId).putExtra(EXTRA_APPWIDGET_OPTIONS, options(200, 100)))
        // The resize flips to 200 wide by 100 high, and the stored contact records those as
        // lastWidth and lastHeight.
        assertEquals(200 to 100, photoSize(widgetId))
        val stored = loadContacts(app)!!.contactList[widgetId]!!
        assertEquals(200 to 100, stored.lastWidth to stored.lastHeight)
    }
}
