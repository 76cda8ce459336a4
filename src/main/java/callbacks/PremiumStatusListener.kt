package callbacks

import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The profile's live listener on users/{uid}/premium: the badge shows the plan and the expiry text
 * its end date while premium is active, and the free plan otherwise.
 */
class PremiumStatusListener(
    private val badge: TextView,
    private val expiryText: TextView
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        val isPremium = snapshot.child("isPremium").getValue(Boolean::class.java) ?: false
        val plan = snapshot.child("plan").getValue(String::class.java) ?: "premium"
        val endDate = snapshot.child("endDate").getValue(Long::class.java) ?: 0L
        if (isPremium) {
            badge.text = if (plan == "pro") "PRO" else "PREMIUM"
            expiryText.text = if (endDate > 0L) {
                "Expires on " + SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(endDate))
            } else {
                "Active"
            }
        } else {
            badge.text = "FREE"
            expiryText.text = "Upgrade to unlock premium features"
        }
    }

    override fun onCancelled(error: DatabaseError) {
        // The views keep what they showed last.
    }
}
