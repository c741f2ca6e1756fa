// Stands in for the device's photo picker: a picked photo reaches the app as a content:// URI
// whose MIME type and bytes it reads through its ContentResolver.
package com.talnolin.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import java.io.ByteArrayInputStream
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class PickedPhotos : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = photos[uri]

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        private const val AUTHORITY = "com.talnolin.stubs.photos"
        private val photos = HashMap<Uri, String>()

        /** The URI the picker would hand the app for a photo with these bytes. */
        @Synchronized
        fun pick(mimeType: String, bytes: ByteArray): Uri {
            // Robolectric forgets providers and streams between tests, so each pick registers
            // them again. The bytes come from the resolver itself: the JDK keeps a file
            // descriptor's number out of Robolectric's reach.
            Robolectric.setupContentProvider(PickedPhotos::class.java, AUTHORITY)
            val uri = Uri.parse("content://$AUTHORITY/${photos.size + 1}")
            photos[uri] = mimeType
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
            return uri
        }
    }
}
