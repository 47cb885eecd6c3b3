/*
 * Lists images whose MediaStore relative path contains DCIM/MAG160C and publishes them to items,
 * newest first. Each entry must be at least 288 bytes and pass a footer check. thumbnail and
 * fullImage decode the JPEG that Mdt.parse pulls from a file on an IO coroutine, cache the bitmap
 * by display name and pass it to the callback on the main thread. delete removes the media row,
 * clears both caches for that name and then runs refresh again.
 */
package com.mellabex.thermal.ui.gallery

import android.app.Application
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.mellabex.thermal.media.Mdt
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Gallery view model.
 * Lists saved `.mdt` files as thumbnails (their JPEG frame), shows one enlarged and deletes them.
 */
class GalleryViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * dateMs is MediaStore's DATE_MODIFIED converted to milliseconds, and size is the byte count
     * MediaStore reports.
     */
    data class Item(val id: Long, val uri: Uri, val name: String, val size: Long, val dateMs: Long)

    private val _items = MutableStateFlow<List<Item>>(emptyList())
    val items: StateFlow<List<Item>> = _items
    private val _selected = MutableStateFlow<Item?>(null)
    val selected: StateFlow<Item?> = _selected

    /**
     * A concurrent map is used because IO coroutines write to it while callers on the main thread
     * read it.
     */
    private val thumbs = ConcurrentHashMap<String, Bitmap>()

    /**
     * Starts the first load at construction, so items fills without a call from the UI.
     */
    init { refresh() }

    /** Lists the .mdt files in DCIM/MAG160C from MediaStore. */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.SIZE,
            )
            val list = mutableListOf<Item>()
            // The LIKE pattern matches any relative path that contains DCIM/MAG160C.
            ctx.contentResolver.query(
                collection, projection,
                "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?", arrayOf("%DCIM/MAG160C%"),
                "${MediaStore.Images.Media.DATE_MODIFIED} DESC"
            )?.use { c ->
                // Columns come in projection order
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val name = c.getString(1) ?: ""
                    // DATE_MODIFIED is in seconds, so a value of 5 becomes 5000 ms.
                    val date = c.getLong(2) * 1000L
                    val size = c.getLong(3)
                    // Files that are too small are skipped
                    if (size < 288L) continue
                    val uri = ContentUris.withAppendedId(collection, id)
                    list += Item(id, uri, name, size, date)
                }
            }
            // Only files that pass the quick check (footer magic) are listed
            val valid = list.filter { isMdt(it) }
            // The result replaces the whole list at once and is written on Main.
            withContext(Dispatchers.Main) { _items.value = valid }
        }
    }

    /** Tells an .mdt by the magic in its footer (a light check while building the list). */
    private fun isMdt(item: Item): Boolean = try {
        getApplication<Application>().contentResolver.openInputStream(item.uri)?.use { s ->
            val foot = ByteArray(152)
            // Positions the stream at the last 152 bytes. For example, a 1000-byte file skips 848.
            // A short skip counts as not an .mdt.
            if (s.skip(item.size - foot.size) != item.size - foot.size) return false
            var got = 0
            // Reads until the 152-byte buffer is full. A read that returns 0 or -1 before that
            // rejects the file.
            while (got < foot.size) { val n = s.read(foot, got, foot.size - got); if (n <= 0) return false; got += n }
            // The file is accepted only when the value Mdt.u32 reads at offset 0 of the footer
            // equals Mdt.SECTION_TAIL.
            Mdt.u32(foot, 0) == Mdt.SECTION_TAIL
        } ?: false
    } catch (_: Throwable) { false }

    /** Returns the thumbnail (the embedded JPEG), cached. */
    fun thumbnail(item: Item, onReady: (Bitmap) -> Unit) {
        // On a cache hit, onReady runs at once on the calling thread and no coroutine is launched.
        thumbs[item.name]?.let { onReady(it); return }
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            val bmp = try {
                ctx.contentResolver.openInputStream(item.uri)?.use { s ->
                    val data = s.readBytes()
                    // The whole file is read into memory. A null from parse or from
                    // decodeByteArray leaves bmp null.
                    Mdt.parse(data)?.let {
                        BitmapFactory.decodeByteArray(it.jpg, 0, it.jpg.size)
                    }
                }
            } catch (_: Throwable) { null }
            // When reading or decoding fails, onReady is never called and nothing is cached.
            if (bmp != null) {
                thumbs[item.name] = bmp
                withContext(Dispatchers.Main) { onReady(bmp) }
            }
        }
    }

    /** Parses and returns the selected item's embedded JPEG at full size. */
    fun fullImage(item: Item, onReady: (Bitmap) -> Unit) {
        // Uses the same decode path as thumbnail but caches in the separate full map.
        full[item.name]?.let { onReady(it); return }
        viewModelScope.launch(Dispatchers.IO) {
            val bmp = try {
                getApplication<Application>().contentResolver.openInputStream(item.uri)?.use { s ->
                    Mdt.parse(s.readBytes())?.let {
                        BitmapFactory.decodeByteArray(it.jpg, 0, it.jpg.size)
                    }
                }
            } catch (_: Throwable) { null }
            if (bmp != null) {
                full[item.name] = bmp
                withContext(Dispatchers.Main) { onReady(bmp) }
            }
        }
    }

    /**
     * Passing null clears the selection.
     */
    fun select(item: Item?) { _selected.value = item }

    fun delete(item: Item) {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed delete is ignored, and the caches are still cleared and the list reloaded.
            try { getApplication<Application>().contentResolver.delete(item.uri, null, null) } catch (_: Throwable) {}
            thumbs.remove(item.name); full.remove(item.name)
            refresh()
        }
    }

    /**
     * This map is initialised after the init block, which is fine because refresh never touches
     * it.
     */
    private val full = ConcurrentHashMap<String, Bitmap>()
}
