/*
 * Checks whether a newer build has been published. checkForUpdate reads the Firestore document
 * appConfig/version and hands the result to a CallbackAdapter, together with an
 * UpdateSuccessHandler that bundles the installed versionCode and the caller's callback.
 * onUpdateSuccess compares the two codes and passes UpdateInfo to the callback, or null. Null is
 * also delivered when the read fails, the document is missing, or the published version is not
 * newer.
 */
package com.eltarex.wallpaper.dotswallapaper.data

import android.content.Context
import app.core.CallbackAdapter
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

/** What the version read's success needs: the installed versionCode and the caller's callback. */
class UpdateSuccessHandler(val currentVersionCode: Int, val callback: (UpdateManager.UpdateInfo?) -> Unit)

object UpdateManager {

    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val updateUrl: String,
        val message: String,
        val isImportant: Boolean
    )

    private fun getCurrentVersionCode(context: Context): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionCode
        } catch (e: Exception) {
            // Returning 0 when the package lookup fails means any published versionCode above 0 is
            // reported as an update.
            0
        }
    }

    fun checkForUpdate(context: Context, callback: (UpdateInfo?) -> Unit) {
        val db = FirebaseFirestore.getInstance()
        // Read before the asynchronous get, so the handler carries the value into the success
        // path.
        val currentVersionCode = getCurrentVersionCode(context)

        db.collection("appConfig")
            .document("version")
            .get()
            .addOnSuccessListener(CallbackAdapter(UpdateSuccessHandler(currentVersionCode, callback), 2))
            .addOnFailureListener {
                callback(null)
            }
    }

    /** The version read's success (CallbackAdapter kind 2). */
    fun onUpdateSuccess(handler: UpdateSuccessHandler, result: Any?) {
        // Expects the adapter to pass the fetched DocumentSnapshot as the result.
        val document = result as DocumentSnapshot
        val callback = handler.callback
        val currentVersionCode = handler.currentVersionCode
        if (document.exists()) {
            // A missing versionCode reads as 0, which is never greater than a non-negative
            // installed code, so no update is offered.
            val versionCode = document.getLong("versionCode")?.toInt() ?: 0
            // For example, published 12 against installed 10 yields UpdateInfo with versionCode
            // 12, while published 10 against installed 10 yields null.
            if (versionCode > currentVersionCode) {
                callback(
                    UpdateInfo(
                        versionCode = versionCode,
                        versionName = document.getString("versionName") ?: "Unknown",
                        updateUrl = document.getString("updateUrl") ?: "",
                        message = document.getString("message") ?: "A new version is available!",
                        isImportant = document.getBoolean("isImportant") ?: false
                    )
                )
            } else {
                callback(null)
            }
        } else {
            callback(null)
        }
    }
}
