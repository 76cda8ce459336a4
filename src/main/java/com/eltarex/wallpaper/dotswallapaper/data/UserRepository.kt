/*
 * Creates or refreshes the signed-in user's record under users/<uid> in Firebase Realtime
 * Database, and records premium purchases in both Realtime Database and Firestore. syncUser reads
 * the record's app/createdAt child; onUserDocumentSuccess receives a snapshot and either bumps
 * counters on an existing record or writes a full new one, then has UserPlanManager refresh the
 * plan before onComplete. upgradeToPremium writes the premium fields first, and
 * onUserUpdateSuccess then stores a purchase document keyed by the payment id, with
 * onResultSuccess reporting true. Success steps go to CallbackAdapter with a handler object and a
 * kind number, while failures call the callbacks directly.
 */
package com.eltarex.wallpaper.dotswallapaper.data

import android.os.Build
import android.provider.Settings
import app.core.CallbackAdapter
import app.lambda.SuccessCallback
import com.eltarex.wallpaper.dotswallapaper.DotsApplication
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Locale

/** What the user-record read's success needs (CallbackAdapter kind 3). */
class UserDocumentHandler(val firebaseUser: FirebaseUser, val isLogin: Boolean, val onComplete: () -> Unit)

/** What the premium update's success needs to record the purchase (CallbackAdapter kind 4). */
class UserUpdateHandler(
    val uid: String, val plan: String, val paymentId: String, val amountPaid: Double, val currency: String,
    val now: Long, val endDate: Long, val onComplete: (Boolean) -> Unit
)

object UserRepository {

    private val database: FirebaseDatabase by lazy {
        FirebaseDatabase.getInstance("https://sample-project-rtdb.example")
    }
    /**
     * Every record path below is a child of this users node, keyed by the Firebase uid.
     */
    private val usersRef: DatabaseReference by lazy { database.getReference("users") }
    private val firestore: FirebaseFirestore by lazy { FirebaseFirestore.getInstance() }

    fun syncUser(firebaseUser: FirebaseUser, isLogin: Boolean = false, onComplete: () -> Unit) {
        val uid = firebaseUser.uid
        val userRef = usersRef.child(uid)

        // Whether a record exists is judged from app/createdAt alone, so a record without that
        // child counts as new and is replaced wholesale by createNewUser's setValue. A failed read
        // calls onComplete without any write or plan refresh.
        userRef.child("app/createdAt")
            .get()
            .addOnSuccessListener(CallbackAdapter(UserDocumentHandler(firebaseUser, isLogin, onComplete), 3))
            .addOnFailureListener { onComplete() }
    }

    /** The user-record read's success: update an existing record, else create it; then the plan. */
    fun onUserDocumentSuccess(handler: UserDocumentHandler, result: Any?) {
        // The unchecked cast throws if result is null or not a DataSnapshot, so this method may
        // only receive that read's result.
        val snapshot = result as DataSnapshot
        val firebaseUser = handler.firebaseUser
        val uid = firebaseUser.uid
        val isLogin = handler.isLogin
        val onComplete = handler.onComplete
        if (snapshot.exists()) {
            updateExistingUser(uid, isLogin) {
                // Refresh the plan once the user record is written
                val app = DotsApplication.instance
                // Without an application instance there is no Context for UserPlanManager, so the
                // plan refresh is skipped and onComplete runs alone.
                if (app != null) UserPlanManager.fetchUserPlan(app, onComplete) else onComplete()
            }
        } else {
            createNewUser(firebaseUser, uid) {
                val app = DotsApplication.instance
                if (app != null) UserPlanManager.fetchUserPlan(app, onComplete) else onComplete()
            }
        }
    }

    private fun createNewUser(user: FirebaseUser, uid: String, onComplete: () -> Unit) {
        // ServerValue.TIMESTAMP is a placeholder that the server resolves at write time, so
        // createdAt, lastOpenAt and lastLoginAt all get the same server time rather than the
        // device clock.
        val now = ServerValue.TIMESTAMP

        // The premium node starts with only isPremium false, and UserPlanManager reads its missing
        // endDate as 0.
        val userMap = mapOf(
            "profile" to mapOf(
                "name" to (user.displayName ?: "User"),
                "email" to (user.email ?: ""),
                "photoUrl" to (user.photoUrl?.toString() ?: ""),
                "provider" to "google"
            ),
            "device" to mapOf(
                "deviceId" to getDeviceIdHash(),
                "model" to Build.MODEL,
                "brand" to Build.BRAND,
                "androidVersion" to Build.VERSION.RELEASE,
                "apiLevel" to Build.VERSION.SDK_INT
            ),
            "location" to mapOf(
                "countryCode" to Locale.getDefault().country,
                "country" to Locale.getDefault().displayCountry
            ),
            "app" to mapOf(
                "createdAt" to now,
                "lastOpenAt" to now,
                "appVersion" to "1.0",
                "versionCode" to 1,
                "sessionCount" to 1
            ),
            "premium" to mapOf(
                "isPremium" to false
            ),
            "meta" to mapOf(
                "lastLoginAt" to now,
                "loginCount" to 1
            )
        )

        // setValue replaces the whole node, and onComplete runs on success or failure, so the plan
        // fetch follows either way.
        usersRef.child(uid)
            .setValue(userMap)
            .addOnCompleteListener { onComplete() }
    }

    private fun updateExistingUser(uid: String, isLogin: Boolean, onComplete: () -> Unit) {
        val now = ServerValue.TIMESTAMP
        // increment(1) is applied on the server, so sessions that overlap do not overwrite each
        // other's counts.
        val updates = mutableMapOf<String, Any>(
            "app/lastOpenAt" to now,
            "app/sessionCount" to ServerValue.increment(1)
        )

        // Login counters change only on a login sync; plain app opens touch only the app fields.
        if (isLogin) {
            updates["meta/lastLoginAt"] = now
            updates["meta/loginCount"] = ServerValue.increment(1)
        }

        // updateChildren writes only the listed paths, leaving profile, device and premium data as
        // they are.
        usersRef.child(uid)
            .updateChildren(updates)
            .addOnCompleteListener { onComplete() }
    }

    private fun getDeviceIdHash(): String {
        val androidId = Settings.Secure.getString(DotsApplication.instance?.contentResolver, Settings.Secure.ANDROID_ID)
        // Returns the ANDROID_ID value unchanged, or "unknown" when it is null.
        return androidId ?: "unknown"
    }

    /**
     * Upgrades the user to premium.
     * Updates premium status in Realtime Database, then records the purchase in Firestore.
     */
    fun upgradeToPremium(
        uid: String,
        plan: String,
        paymentId: String,
        amountPaid: Double,
        currency: String,
        onComplete: (Boolean) -> Unit
    ) {
        // Start and end times use the device clock, unlike the server timestamps written to the
        // user record.
        val now = System.currentTimeMillis()
        // Only "pro" gets 6 months and any other plan gets 12, each month counted as 30 days:
        // "pro" adds 6×30×86,400,000 = 15,552,000,000 ms (180 days), and other plans add
        // 31,104,000,000 ms (360 days).
        val months = if (plan == "pro") 6 else 12
        // Converting months to Long first keeps the whole product in Long; in Int it would
        // overflow past 2,147,483,647.
        val endDate = now + months.toLong() * 30L * 24L * 60L * 60L * 1000L

        // 1. Update premium status in Realtime Database
        val rtdbUpdates = mapOf<String, Any>(
            "premium/isPremium" to true,
            "premium/plan" to plan,
            "premium/startDate" to now,
            "premium/endDate" to endDate
        )

        // The four premium fields go in one updateChildren call, so they are applied together. On
        // failure the caller gets false and no purchase document is written.
        usersRef.child(uid)
            .updateChildren(rtdbUpdates)
            .addOnSuccessListener(CallbackAdapter(UserUpdateHandler(uid, plan, paymentId, amountPaid, currency, now, endDate, onComplete), 4))
            .addOnFailureListener { onComplete(false) }
    }

    /** The premium update's success: records the purchase in Firestore. */
    fun onUserUpdateSuccess(handler: UserUpdateHandler, result: Any?) = with(handler) {
        // 2. Record the purchase in Firestore
        val purchaseRecord = mapOf(
            "plan" to plan,
            "paymentId" to paymentId,
            "amountPaid" to amountPaid,
            "currency" to currency,
            "startDate" to now,
            "endDate" to endDate,
            "purchasedAt" to now
        )

        // Premium is already active at this point, so both outcomes report success
        firestore.collection("users")
            .document(uid)
            .collection("purchases")
            .document(paymentId)
            .set(purchaseRecord)
            .addOnSuccessListener(CallbackAdapter(onComplete, 5))
            .addOnFailureListener { onComplete(true) }
    }

    /** The purchase record's success (CallbackAdapter kind 5). */
    fun onResultSuccess(callback: SuccessCallback, result: Any?) {
        // Reports true without reading result.
        callback(true)
    }
}
