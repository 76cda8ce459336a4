/*
 * Caches bitmaps by string key, measuring capacity in kilobytes and recycling any bitmap evicted
 * for space.
 */
package app.ui.callbacks

import android.graphics.Bitmap
import android.util.LruCache

class BitmapLruCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, bitmap: Bitmap): Int {
        // maxSize is therefore in KB; for example, a 100x100 ARGB_8888 bitmap has 40000 bytes and
        // counts as 39, and integer division counts any bitmap under 1024 bytes as 0.
        return bitmap.byteCount / 1024 // size in KB
    }

    override fun entryRemoved(
        evicted: Boolean,
        key: String?,
        oldValue: Bitmap?,
        newValue: Bitmap?
    ) {
        // evicted is true only for removals made to free space, so bitmaps dropped by remove or
        // replaced by put are not recycled.
        if (evicted && oldValue != null && !oldValue.isRecycled) {
            oldValue.recycle()
        }
    }
}
