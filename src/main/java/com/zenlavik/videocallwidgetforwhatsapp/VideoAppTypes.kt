package com.zenlavik.videocallwidgetforwhatsapp

/**
 * Enum with the supported known video applications,*so far* only Whatsapp
 */
enum class VideoAppTypes(val appName: String, val mimeType: String) {
    /**
     * This mime type is what the contacts data query filters on, so it must match the provider's
     * value exactly.
     */
    WHATSAPP("Whatsapp", "vnd.android.cursor.item/vnd.com.whatsapp.video.call");

    // Static methods for the enum
    companion object {
        /**
         * Returns null when no constant has the given mime type.
         */
        fun getByMime(mimeType: String) : VideoAppTypes? {
            for(e in values()) {
                if(e.mimeType == mimeType) return e
            }
            return null
        }
    }
}
