package app.ui.callbacks

import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.UserPlanManager
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity
import com.eltarex.wallpaper.dotswallapaper.ui.login.LoginActivity
import com.eltarex.wallpaper.dotswallapaper.ui.permission.PermissionActivity
import homescreen.ActivityClickListener

/**
 * kind 0: Home's plan refresh finished, so the premium state reaches the list and the premium
 * icon. kind 1: the login's user sync finished, so the app goes on to PermissionActivity.
 */
class LoginCallback(val activity: Any, val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 0) {
            val a = activity as HomeActivity
            val isPremium = UserPlanManager.isPremium(a)
            a.adapter.hasPremium = isPremium
            a.adapter.notifyDataSetChanged()
            val premiumButton = a.findViewById<ImageView>(R.id.ivPremium)
            premiumButton.visibility = if (isPremium) View.GONE else View.VISIBLE
            premiumButton.setOnClickListener(if (isPremium) null else ActivityClickListener(a, 0))
        } else {
            val login = activity as LoginActivity
            login.startActivity(Intent(login, PermissionActivity::class.java))
            // Back does not return to login after a successful sign-in.
            login.finish()
        }
    }
}
