/*
 * Stand-in for the launcher and the contacts picker, run by Robolectric: README's start command.
 * Puts the contacts of a file into the contacts database stand-in, adds a widget for each one,
 * answers the configuration activity's picker with that contact, prints what came back, draws the
 * widget into target/widget-<id>.png and taps it.
 */
package com.zenlavik.videocallwidgetforwhatsapp

import android.Manifest
import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeScreen {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(ContactsDatabase::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val manager = AppWidgetManager.getInstance(app)
        val file = File(System.getProperty("contacts") ?: "stubs/contacts.txt")

        // name;phone number;WhatsApp numbers, comma-separated;photo file
        file.readLines().filter { it.isNotBlank() }.forEachIndexed { index, line ->
            val fields = line.split(";").map { it.trim() } + listOf("", "")
            val whatsApp = fields[2].split(",").map { it.trim() }.filter { it.isNotEmpty() }
            val photo = if (fields[3].isEmpty()) null else file.resolveSibling(fields[3]).readBytes()
            val phoneRow = ContactsDatabase.addContact(app.contentResolver, index + 1L, fields[0], fields[1], whatsApp, photo)[0]

            // The launcher adds the widget at its size (portrait) and opens the configuration activity
            val widgetId = shadowOf(manager).createWidget(VideoCallWidget::class.java, R.layout.initial_layout)
            manager.updateAppWidgetOptions(widgetId, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, WIDTH)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, HEIGHT)
            })
            val activity = shadowOf(Robolectric.buildActivity(VideoCallWidgetConfigureActivity::class.java,
                Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get())

            // The contacts picker answers with the contact's phone row
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(phoneRow))

            var shown = "RESULT_CANCELED; Toast \"${ShadowToast.getTextOfLatestToast()}\""
            if (activity.resultCode == Activity.RESULT_OK) {
                val widget = shadowOf(manager).getViewFor(widgetId)
                val button = widget.findViewById<ImageButton>(R.id.imageButton)!!
                val bitmap = (button.drawable as? BitmapDrawable)?.bitmap
                draw(widget, File("target/widget-$widgetId.png"))
                button.performClick()
                val call = shadowOf(app).nextStartedActivity
                shown = "RESULT_OK; name \"${widget.findViewById<TextView>(R.id.contactName)!!.text}\", " +
                        "initials \"${widget.findViewById<TextView>(R.id.contactInitials)!!.text}\", " +
                        (if (bitmap == null) "no photo" else "photo ${bitmap.width}x${bitmap.height}") +
                        "; tap: ${call.action} ${call.data} ${call.type} ${call.`package`}"
            }
            println("widget $widgetId: ${fields[0]} (${fields[1]}): $shown")
        }
    }

    // The widget as the launcher shows it
    private fun draw(widget: View, png: File) {
        widget.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY))
        widget.layout(0, 0, WIDTH, HEIGHT)
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        widget.draw(Canvas(bitmap))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val WIDTH = 120
        const val HEIGHT = 160
    }
}
