package app.profile.actions

import android.content.Intent
import android.widget.Toast
import com.eltarex.wallpaper.dotswallapaper.ui.profile.ProfileActivity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.DataSnapshot

/**
 * A profile task's success, built either way round with [ProfileTaskSuccessListener]: given
 * another handler as [target] it passes the result on to it; given the profile screen it acts on
 * the result by [kind]: 0 the feedback write (a thank-you toast), 1 the `applink` read (shares the
 * link, or the store link when none is stored).
 */
open class ProfileTaskSuccessHandler(
    private val target: Any,
    private val kind: Int
) : OnSuccessListener<Any?>, (Any?) -> Unit {

    override fun onSuccess(result: Any?) = invoke(result)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?) {
        if (target !is ProfileActivity) {
            (target as (Any?) -> Unit)(result)
            return
        }
        if (kind == 0) {
            Toast.makeText(target, "Feedback sent. Thank you!", Toast.LENGTH_SHORT).show()
        } else {
            val link = (result as DataSnapshot).getValue(String::class.java)
                ?: "https://play.google.com/store/apps/details?id=${target.packageName}"
            val shareText = "🎨 Check out 365 Dots Wallpaper! Beautiful dot-art wallpapers that update automatically every day. Download it now:\n$link"
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
            }
            target.startActivity(Intent.createChooser(shareIntent, "Share App"))
        }
    }
}
