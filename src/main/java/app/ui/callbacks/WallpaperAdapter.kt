/*
 * Shows wallpaper themes as tiles, each with a name, a premium badge and a preview image made on
 * demand. Previews are drawn in a background coroutine on lifecycleScope and kept in one LRU cache
 * keyed by theme id. Each preview is posted to its tile only if the tile still shows that theme.
 * Taps on the tile and on its apply button both go to clickListener, the second with triggerApply
 * set.
 */
package app.ui.callbacks

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.eltarex.wallpaper.dotswallapaper.R
import app.util.ThemeClickListener
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WallpaperAdapter(
    val lifecycleScope: LifecycleCoroutineScope,
    var hasPremium: Boolean,
    val clickListener: ThemeClickListener
) : RecyclerView.Adapter<WallpaperViewHolder>() {

    var themes: List<WallpaperTheme> = emptyList()
    /**
     * The cache is sized at a quarter of the maximum heap, counted in kibibytes: a heap of
     * 268435456 bytes gives 268435456 / 1024 / 4 = 65536.
     */
    val bitmapCache = BitmapLruCache((Runtime.getRuntime().maxMemory() / 1024 / 4).toInt())

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): WallpaperViewHolder {
        val view = android.view.LayoutInflater.from(parent.context).inflate(R.layout.item_wallpaper_style, parent, false)
        return WallpaperViewHolder(view)
    }

    override fun onBindViewHolder(holder: WallpaperViewHolder, position: Int) {
        val theme = themes[position]
        holder.styleName.text = theme.displayName.ifEmpty { theme.category }
        // Set before any render starts, so the main-thread check after rendering compares against
        // the tile's current theme.
        holder.boundThemeId = theme.id

        android.util.Log.d("WallpaperAdapter", "Binding ${theme.id}: isPremium=${theme.isPremium}")
        // The badge shows only for premium themes while the user lacks premium. A change to
        // hasPremium reaches tiles only when they are next bound.
        if (theme.isPremium && !hasPremium) {
            holder.premiumBadge.visibility = android.view.View.VISIBLE
            android.util.Log.d("WallpaperAdapter", "Setting badge VISIBLE for ${theme.id}")
        } else {
            holder.premiumBadge.visibility = android.view.View.GONE
        }

        // Blank gray placeholder until a preview is available
        holder.previewImage.setImageBitmap(null)
        holder.previewImage.setBackgroundColor(android.graphics.Color.LTGRAY)
        holder.previewImage.setPadding(0, 0, 0, 0)

        val cachedBitmap = bitmapCache.get(theme.id)

        if (cachedBitmap != null) {
            holder.previewImage.setImageBitmap(cachedBitmap)
        } else {
            // Render the preview off the main thread
            lifecycleScope.launch(Dispatchers.Default) {
                // On a cache miss, each bind starts a render at a fixed 720 by 1560 size. The job
                // belongs to lifecycleScope, so it is cancelled when that lifecycle ends.
                val bitmap = app.util.DotGridRenderer(
                    holder.itemView.context,
                    9
                ).renderWithDefaults(720, 1560, theme.config)

                bitmapCache.put(theme.id, bitmap)

                // The holder may have been rebound to another theme in the meantime
                withContext(Dispatchers.Main) {
                    if (holder.boundThemeId == theme.id) {
                        holder.previewImage.setImageBitmap(bitmap)
                    }
                }
            }
        }
        holder.itemView.setOnClickListener {
            clickListener.onThemeClick(theme)
        }
        // Apply button on the tile
        holder.applyButton.setOnClickListener {
            clickListener.onThemeClick(theme, triggerApply = true)
        }
    }

    override fun getItemCount() = themes.size

    fun updateThemes(list: List<WallpaperTheme>) {
        themes = list
        // Rebinds every tile, which also redraws the badges after hasPremium changes.
        notifyDataSetChanged()
    }
}
