/*
 * Feeds a RecyclerView one ImageView per drawable resource id in images, each filling the list and
 * cropped to cover it.
 */
package paywall

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/** The premium screen's header carousel: one full-size image an item. */
class HeaderAdapter(private val images: List<Int>) : RecyclerView.Adapter<HeaderAdapter.ImageHolder>() {

    class ImageHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val image = ImageView(parent.context).apply {
            // Sized MATCH_PARENT both ways, so each item is as large as the RecyclerView itself.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return ImageHolder(image)
    }

    override fun onBindViewHolder(holder: ImageHolder, position: Int) {
        // position indexes images directly, so images must match getItemCount.
        holder.image.setImageResource(images[position])
    }

    override fun getItemCount(): Int = images.size
}
