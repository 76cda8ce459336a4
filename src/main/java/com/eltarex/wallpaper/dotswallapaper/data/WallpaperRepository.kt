/*
 * Supplies the list of wallpaper themes through a version-gated cache and records wallpaper
 * applies in Firestore. getWallpapers reads a version number from metadata/wallpapers and compares
 * it with one stored in shared preferences. Only a newer remote version triggers a download of the
 * wallpapers collection. Otherwise the list comes from memory, from a JSON file in filesDir, or
 * from the bundled presets. Firestore success callbacks go through CallbackAdapter and come back
 * through onVersionReadSuccess and onWallpaperListReadSuccess. A completed download is written to
 * the file and to memory, and only then is its version stored, so every path hands onResult a list
 * asynchronously.
 */
package com.eltarex.wallpaper.dotswallapaper.data

import android.content.Context
import android.graphics.Color
import android.util.Log
import app.core.CallbackAdapter
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import app.wallpaper.ThemePresets
import java.io.File

/** What the wallpaper list read's success needs (CallbackAdapter's other kinds). */
class RemoteSnapshotListener(val context: Context, val version: Long, val onResult: (List<WallpaperTheme>) -> Unit)

object WallpaperRepository {

    private const val PREFS_NAME = "wallpaper_repo_prefs"
    private const val KEY_VERSION = "wallpaper_version"
    private const val FILE_NAME = "wallpapers_cache_v4.json"

    // In-memory cache layer
    private var memoryCache: List<WallpaperTheme>? = null

    fun getWallpapers(context: Context, onResult: (List<WallpaperTheme>) -> Unit) {
        val firestore = FirebaseFirestore.getInstance()
        val metaRef = firestore.collection("metadata").document("wallpapers")
        // Selector 0 makes the handler route the metadata snapshot into onVersionSnapshot with
        // this context, firestore and callback.
        val versionHandler = ResultHandler(context, firestore, onResult, selector = 0)
        metaRef.get()
            .addOnSuccessListener(CallbackAdapter(versionHandler, 6))
            .addOnFailureListener { e ->
                val crashlytics = FirebaseCrashlytics.getInstance()
                crashlytics.setCustomKey("operation", "check_wallpaper_version")
                crashlytics.recordException(e)
                // A failed metadata read, for example while offline, still produces a list from
                // the cache or the presets.
                getCachedWallpapers(context, onResult)
            }
    }

    // Fetches from the server only when the remote version is newer than the cached one
    fun onVersionSnapshot(
        context: Context,
        firestore: FirebaseFirestore,
        onResult: (List<WallpaperTheme>) -> Unit,
        snapshot: DocumentSnapshot
    ) {
        // A missing version field counts as 0. For example, remote 5 against local 3 downloads,
        // while remote 3 against local 3, or a missing field against nothing stored, uses the
        // cache.
        val remoteVersion = snapshot.getLong("version") ?: 0L
        if (remoteVersion > getLocalVersion(context)) {
            fetchRemoteWallpapers(firestore, context, remoteVersion, onResult)
        } else {
            getCachedWallpapers(context, onResult)
        }
    }

    /** The version read's success (CallbackAdapter kind 6). */
    fun onVersionReadSuccess(handler: ResultHandler, result: Any?) {
        handler.invoke(result)
    }

    private fun getLocalVersion(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Defaults to 0 when nothing has been saved, so any remote version of 1 or more triggers
        // the first download.
        return prefs.getLong(KEY_VERSION, 0L)
    }

    private fun fetchRemoteWallpapers(
        firestore: FirebaseFirestore,
        context: Context,
        version: Long,
        onResult: (List<WallpaperTheme>) -> Unit
    ) {
        // The list keeps the newest-first order in memory and in the file. Firestore's orderBy
        // leaves out documents that lack createdAt.
        firestore.collection("wallpapers")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener(CallbackAdapter(RemoteSnapshotListener(context, version, onResult), 7))
            .addOnFailureListener {
                // The stored version is not touched here, so the next getWallpapers call tries the
                // download again.
                getCachedWallpapers(context, onResult)
            }
    }

    /** The wallpaper list read's success: the documents become themes, cached, then delivered. */
    fun onWallpaperListReadSuccess(listener: RemoteSnapshotListener, result: Any?) {
        val snapshot = result as QuerySnapshot
        val context = listener.context
        val version = listener.version
        val onResult = listener.onResult
        val list = snapshot.documents.map { doc ->
            val useGradient = doc.getBoolean("useGradient") ?: false
            val gradientColors = doc.getString("gradientColors") ?: ""
            // Only the gradient flag, the gradient colors and the three dot and background colors
            // come from the document. Every other setting is the same fixed value for all remote
            // themes.
            val config = ThemeConfig(
                useGradient,
                gradientColors,
                parseColorSafe(doc.getString("backgroundColor"), Color.BLACK),
                parseColorSafe(doc.getString("activeDotColor"), Color.WHITE),
                parseColorSafe(doc.getString("inactiveDotColor"), Color.DKGRAY),
                "",
                "year",
                13,
                0.7f,
                1.0f,
                true,
                true,
                "bottom",
                emptyList(),
                "circle"
            )
            var displayName = doc.getString("displayName")
            if (displayName.isNullOrEmpty()) {
                // Fall back to the bundled preset with the same id
                displayName = ThemePresets.presets.firstOrNull { it.id == doc.id }?.name ?: "Untitled"
            }
            val premium = doc.getBoolean("premium") ?: false
            Log.d("WallpaperRepo", "Wallpaper " + doc.id + ": premium=" + premium + ", displayName=" + displayName)
            WallpaperTheme(
                id = doc.id,
                displayName = displayName,
                category = doc.getString("category") ?: "Generated",
                isPremium = premium,
                config = config
            )
        }
        // The data is cached before it is delivered, so the caller's callback runs after the file,
        // the memory copy and the version have been updated.
        saveToCache(context, list, version)
        onResult.invoke(list)
    }

    private fun getCachedWallpapers(
        context: Context,
        onResult: (List<WallpaperTheme>) -> Unit
    ) {
        memoryCache?.let {
            onResult.invoke(it)
            return
        }
        try {
            val file = File(context.filesDir, FILE_NAME)
            // The defaults are kept in memory here, so later calls return them without checking
            // the file again.
            if (!file.exists()) {
                // Return defaults if no cache file exists
                val defaults = ThemePresets.presets.map { preset ->
                    WallpaperTheme(
                        id = preset.id,
                        displayName = preset.name,
                        category = preset.category,
                        isPremium = false,
                        config = ThemePresets.configFor(preset.id)
                    )
                }
                memoryCache = defaults
                onResult.invoke(defaults)
                return
            }

            val json = file.inputStream().reader().use { it.readText() }
            val type = object : TypeToken<List<WallpaperTheme>>() {}.type
            val list: List<WallpaperTheme> = Gson().fromJson(json, type)

            memoryCache = list
            onResult.invoke(list)
        } catch (e: Exception) {
            // Unlike the missing-file case, the defaults are not put in memoryCache, so every
            // later call tries to read the file again.
            e.printStackTrace()
            // Fallback to default list on failure to read or parse
            val defaults = ThemePresets.presets.map { preset ->
                WallpaperTheme(
                    id = preset.id,
                    displayName = preset.name,
                    category = preset.category,
                    isPremium = false,
                    config = ThemePresets.configFor(preset.id)
                )
            }
            onResult.invoke(defaults)
        }
    }

    private fun parseColorSafe(value: String?, fallback: Int): Int {
        if (value.isNullOrEmpty()) return fallback
        return try {
            // Color.parseColor throws IllegalArgumentException for formats it does not know, and
            // the catch turns that into the fallback.
            Color.parseColor(value.trim())
        } catch (e: Exception) {
            fallback
        }
    }

    private fun saveToCache(
        context: Context,
        list: List<WallpaperTheme>,
        version: Long
    ) {
        try {
            val json = Gson().toJson(list)
            val file = File(context.filesDir, FILE_NAME)
            file.outputStream().use {
                it.write(json.toByteArray())
            }

            // The memory copy and then the version are updated only after the file write succeeds.
            // If the write throws, both stay unchanged and the stored version never claims data
            // the file lacks.
            memoryCache = list

            context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_VERSION, version)
                .apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun trackWallpaperApply(wallpaperId: String) {
        val auth = FirebaseAuth.getInstance()
        // Signed-out users, and an empty id below, cause a silent return with nothing written.
        val user = auth.getCurrentUser() ?: return
        val userId = user.getUid() ?: return
        if (wallpaperId.isEmpty()) return

        val firestore = FirebaseFirestore.getInstance()
        val wallpaperRef = firestore.collection("wallpapers").document(wallpaperId)
        val applyRef = wallpaperRef.collection("applies").document()

        val incrementMap = mapOf("applyCount" to FieldValue.increment(1))
        // The batch commits both writes together or not at all. The merge set creates the
        // wallpaper document if it is missing, and increment adds 1 on the server.
        firestore.batch()
            .set(wallpaperRef, incrementMap, SetOptions.merge())
            .set(applyRef, mapOf("userId" to userId, "timestamp" to FieldValue.serverTimestamp()))
            .commit()
            .addOnFailureListener(CallbackAdapter(wallpaperId, 0))
    }

    /** The apply record's failure (CallbackAdapter.onFailure), reported with the wallpaper's id. */
    fun onTrackApplyError(wallpaperId: String, e: Exception) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        // Custom keys are set before recordException so the report carries which operation and
        // wallpaper failed.
        crashlytics.setCustomKey("operation", "track_wallpaper_apply")
        crashlytics.setCustomKey("wallpaperId", wallpaperId)
        crashlytics.recordException(e)
    }
}
