package com.zenlavik.videocallwidgetforwhatsapp

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/**
 * The widget: draws the stored contact of each widget when the launcher updates or resizes it
 */
class VideoCallWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // When the stored contacts can't be loaded (null), no widget in appWidgetIds is redrawn.
        val contacts = loadContacts(context) ?: return
        for (appWidgetId in appWidgetIds) {
            // Each id is drawn from the same loaded contacts, so one load serves the whole batch.
            updateContactShortcut(contacts, appWidgetId, context, appWidgetManager)
        }
    }

    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        // A resize: redraw the photo at the new size
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }
}
