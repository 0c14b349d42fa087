package com.zenlavik.videocallwidgetforwhatsapp

/**
 * Contacts stored per widget id, saved as JSON in SharedPreferences
 */
data class Contacts(
    var contactList: MutableMap<Int, Contact>
)
