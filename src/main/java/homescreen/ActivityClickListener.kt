package homescreen

import android.content.Intent
import android.view.View
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import com.eltarex.wallpaper.dotswallapaper.ui.profile.ProfileActivity

/** Home's header buttons: kind 0 the premium icon opens Premium, kind 1 the profile picture opens Profile. */
class ActivityClickListener(val home: HomeActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        val target = if (kind == 0) PremiumActivity::class.java else ProfileActivity::class.java
        home.startActivity(Intent(home, target))
    }
}
