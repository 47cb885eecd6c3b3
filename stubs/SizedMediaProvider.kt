/*
 * Rebuilds each FakeMediaProvider query so SIZE and DATE_MODIFIED come from the stored file. A
 * null projection yields only four columns, where MediaStore returns all of them.
 */
package com.mellabex.thermal.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.fakes.FakeMediaProvider

/**
 * Stand-in for the device's MediaStore: Robolectric's FakeMediaProvider, which keeps the rows
 * and the files, with what a device adds: SIZE and DATE_MODIFIED read from the written file,
 * and the image and video collections holding only their own MIME types.
 */
class SizedMediaProvider : ContentProvider() {
    private val media = FakeMediaProvider()

    override fun onCreate(): Boolean {
        media.attachInfo(context, ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor? {
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED)
        val stored = (cols.filter { it != SIZE && it != DATE } + listOf(DATA, MIME)).distinct()
        val rows = ArrayList<Pair<Long, Array<Any?>>>()
        val kind = uri.pathSegments.getOrNull(1)
        media.query(uri, stored.toTypedArray(), selection, args, null)?.use { c ->
            while (c.moveToNext()) {
                val mime = c.getString(c.getColumnIndexOrThrow(MIME)) ?: ""
                if (kind == "images" && !mime.startsWith("image/") || kind == "video" && !mime.startsWith("video/")) continue
                val file = File(c.getString(c.getColumnIndexOrThrow(DATA)) ?: "")
                val modified = file.lastModified() / 1000
                rows += modified to Array(cols.size) { i ->
                    when (cols[i]) {
                        SIZE -> file.length()
                        DATE -> modified
                        else -> c.getColumnIndexOrThrow(cols[i]).let { k -> if (c.getType(k) == Cursor.FIELD_TYPE_INTEGER) c.getLong(k) else c.getString(k) }
                    }
                }
            }
        }
        // Any sort order starting with DATE_MODIFIED puts the newest first, even with ASC, and
        // every other sort order is dropped; MediaStore honours both.
        if (sortOrder?.startsWith(DATE) == true) rows.sortByDescending { it.first }
        return MatrixCursor(cols).apply { rows.forEach { addRow(it.second) } }
    }

    override fun getType(uri: Uri): String? = media.getType(uri)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = media.insert(uri, values)
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = media.update(uri, values, selection, args)
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = media.delete(uri, selection, args)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? = media.openFile(uri, mode)

    private companion object {
        const val SIZE = MediaStore.MediaColumns.SIZE
        const val DATE = MediaStore.MediaColumns.DATE_MODIFIED
        const val DATA = MediaStore.MediaColumns.DATA
        const val MIME = MediaStore.MediaColumns.MIME_TYPE
    }
}
