/*
 * Bundles many single-method callback interfaces from AndroidX, Material, Play services tasks and
 * Firebase into one class, picking the behaviour from the integer kind and casting target to
 * whatever receiver that branch expects. target and kind must therefore be chosen together, since
 * a mismatched pair fails with a ClassCastException only when the callback fires. In each method
 * that switches on kind, any value not listed, including values meant for other interfaces, takes
 * the final else branch. onFailure, apply, commitContent, perform and create ignore kind entirely.
 * The execute branches do their database work inside one SQLite transaction that commits only when
 * the body finishes without throwing.
 */
package app.core

import android.content.ClipData
import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ContentInfoCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.core.view.accessibility.AccessibilityViewCommand.CommandArguments
import androidx.core.view.inputmethod.InputContentInfoCompat
import androidx.sqlite.db.SupportSQLiteOpenHelper
import app.lambda.SuccessCallback
import app.persistence.SqliteEventStore
import app.scheduling.Uploader
import app.storage.LazyOpenHelper
import app.ui.callbacks.UiCallbackLambda
import app.util.ValueHolder
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.RemoteSnapshotListener
import com.eltarex.wallpaper.dotswallapaper.data.ResultHandler
import com.eltarex.wallpaper.dotswallapaper.data.UpdateManager
import com.eltarex.wallpaper.dotswallapaper.data.UpdateSuccessHandler
import com.eltarex.wallpaper.dotswallapaper.data.UserDocumentHandler
import com.eltarex.wallpaper.dotswallapaper.data.UserRepository
import com.eltarex.wallpaper.dotswallapaper.data.UserUpdateHandler
import com.eltarex.wallpaper.dotswallapaper.data.WallpaperRepository
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import com.eltarex.wallpaper.dotswallapaper.ui.preview.PreviewActivity
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics
import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped.Reason as DropReason
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection
import com.google.android.datatransport.runtime.util.PriorityMapping
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDragHandleView
import com.google.android.material.canvas.CanvasCompat
import com.google.android.material.carousel.MaskableFrameLayout
import com.google.android.material.chip.ChipGroup
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.internal.CrashlyticsNativeComponentDeferredProxy
import com.google.firebase.crashlytics.internal.CrashlyticsRemoteConfigListener
import com.google.firebase.crashlytics.internal.RemoteConfigDeferredProxy
import com.google.firebase.crashlytics.internal.common.SessionReportingCoordinator
import com.google.firebase.crashlytics.internal.common.Utils
import com.google.firebase.database.android.AndroidAppCheckTokenProvider
import com.google.firebase.database.android.AndroidAuthTokenProvider
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import java.util.concurrent.CountDownLatch

/**
 * Nothing is checked at construction, so the same instance can be registered for several
 * interfaces, but only the method matching its kind gives a meaningful result.
 */
class CallbackAdapter(val target: Any?, val kind: Int) : SupportSQLiteOpenHelper.Factory, OnSuccessListener<Any?>,
    OnFailureListener, AccessibilityViewCommand, CanvasCompat.CanvasOperation, Deferred.DeferredHandler<Any?>,
    Continuation<Any?, Any?>, Transformer<Any?, Any?>, CriticalSection<Any?>, ChipGroup.OnCheckedStateChangeListener, OnApplyWindowInsetsListener {
    /**
     * Kinds 2 to 6 go to the update, user and version handlers; every other kind, including 0 and
     * 1, is treated as a wallpaper-list read with target as a RemoteSnapshotListener.
     */
    override fun onSuccess(result: Any?) {
        when(kind) {
            2 -> {
                UpdateManager.onUpdateSuccess(target as UpdateSuccessHandler, result)
            }
            3 -> {
                UserRepository.onUserDocumentSuccess(target as UserDocumentHandler, result)
            }
            4 -> {
                UserRepository.onUserUpdateSuccess(target as UserUpdateHandler, result)
            }
            5 -> {
                UserRepository.onResultSuccess(target as SuccessCallback, result)
            }
            6 -> {
                WallpaperRepository.onVersionReadSuccess(target as ResultHandler, result)
            }
            else -> {
                WallpaperRepository.onWallpaperListReadSuccess(target as RemoteSnapshotListener, result)
            }
        }
    }

    /**
     * kind plays no part here, so any instance used as a failure listener must carry a String
     * target, which is passed along with the exception.
     */
    override fun onFailure(exception: Exception) {
        WallpaperRepository.onTrackApplyError(target as String, exception)
    }

    /**
     * Runs as the body of a critical section and returns null for kind 21 and the default branch,
     * the loaded ClientMetrics for 22, and the number of deleted rows for 23.
     */
    override fun execute(): Any? {
        when (kind) {
            21 -> {
                val dbHelper = (target as Uploader).metricsStore as SqliteEventStore
                val db = dbHelper.database()
                db.beginTransaction()
                try {
                    // Clearing the drop counters and stamping the upload time share one
                    // transaction, so either both take effect or neither does; the clock reading
                    // is appended to the SQL as a plain number.
                    db.compileStatement("DELETE FROM log_event_dropped").execute()
                    db.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + dbHelper.clock.time).execute()
                    // Without this call, endTransaction in the finally block rolls back both
                    // statements.
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                return null
            }
            22 -> {
                val eventStore = target as SqliteEventStore
                // loadMetrics receives the cursor together with the empty map and this builder,
                // and whatever it returns becomes the result of the whole branch.
                val state = ClientMetrics.newBuilder()
                val metrics = HashMap<Any, Any?>()
                val dbConn = eventStore.database()
                dbConn.beginTransaction()
                val result = try {
                    val loaded = SqliteEventStore.tryWithCursor(
                        dbConn.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped", emptyArray<String>()),
                        { cursor -> eventStore.loadMetrics(cursor, metrics, state) }
                    ) as ClientMetrics?
                    dbConn.setTransactionSuccessful()
                    // If the query or loadMetrics throws, setTransactionSuccessful is skipped and
                    // endTransaction in the finally block rolls the transaction back.
                    loaded
                } finally {
                    dbConn.endTransaction()
                }
                return result
            }
            23 -> {
                val eventStore = target as SqliteEventStore
                // The cutoff is the current time minus the clean-up age: with a clock time of
                // 10000 and an age of 3000, events with timestamp_ms below 7000 are counted and
                // then deleted.
                val expireTs = eventStore.clock.time - eventStore.config.eventCleanUpAge
                val db = eventStore.database()
                db.beginTransaction()
                val rowsDeleted = try {
                    val expireTsStr = arrayOf(expireTs.toString())
                    // Expired events are counted per transport_name before deletion, so each group
                    // can be recorded as dropped while its rows still exist; both statements use
                    // the same cutoff string, so the counts match what is removed.
                    val cursor = db.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        expireTsStr)
                    try {
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            // Drop records are written inside the same transaction, so a later
                            // failure also undoes them.
                            eventStore.recordLogEventDropped(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // The count returned by delete becomes the branch's result, which is 0 when
                    // nothing is older than the cutoff.
                    val deleted = db.delete(
                        "events",
                        "timestamp_ms < ?",
                        expireTsStr
                    )
                    db.setTransactionSuccessful()
                    deleted
                } finally {
                    db.endTransaction()
                }
                return rowsDeleted
            }
            else -> {
                // The ValueHolder supplies both the event store that is read and the scheduler
                // used after the read.
                val holder = target as ValueHolder
                val db = (holder.eventStore as SqliteEventStore).database()
                db.beginTransaction()
                val list = try {
                    // The join keeps only contexts that have at least one stored event, and
                    // distinct lists each such context once, however many events it has.
                    val cursor = db.rawQuery("SELECT distinct t._id, t.backend_name, t.priority, t.extras FROM transport_contexts AS t, events AS e WHERE e.context_id = t._id", arrayOf())
                    val contexts = try {
                        val found = ArrayList<Any?>()
                        while (cursor.moveToNext()) {
                            val builder = TransportContext.builder()
                            builder.setBackendName(cursor.getString(1))
                            builder.setPriority(PriorityMapping.valueOf(cursor.getInt(2)))
                            // Extras are kept as Base64 text, so they are decoded here, and a null
                            // column gives null extras.
                            builder.setExtras(if (cursor.getString(3) == null) null else Base64.decode(cursor.getString(3), Base64.DEFAULT))
                            found.add(builder.build())
                        }
                        found
                    } finally {
                        cursor.close()
                    }
                    db.setTransactionSuccessful()
                    contexts
                } finally {
                    db.endTransaction()
                }
                // Scheduling starts only after endTransaction, so the read has finished before any
                // job is queued; if no context was found, nothing is scheduled.
                val scheduler = holder.scheduler as WorkScheduler
                list.forEach {
                    scheduler.schedule(it as TransportContext, 1, false)
                }
                return null
            }
        }
    }

    /**
     * kind is ignored, and the event is handed together with the target logger to EventGDTLogger's
     * static helper.
     */
    override fun apply(event: Any?): Any? {
        return EventGDTLogger.a(target as EventGDTLogger, event as SessionEvent)
    }

    /**
     * On API 25 and above, bit 1 of flags asks for a read grant on the content URI before the
     * content is delivered.
     */
    fun commitContent(inputContentInfoCompat: InputContentInfoCompat, flags: Int, bundle: Bundle?): Boolean {
        val view = target as View
        var extras = bundle
        if (Build.VERSION.SDK_INT >= 25 && (flags and 1) != 0) {
            try {
                inputContentInfoCompat.requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                // If the grant cannot be obtained, the content is not delivered and false is
                // returned.
                return false
            }
            val inputContentInfo = inputContentInfoCompat.unwrap() as Parcelable?
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", inputContentInfo)
        }
        val clipData = ClipData(inputContentInfoCompat.description, ClipData.Item(inputContentInfoCompat.contentUri))
        // The payload comes from the input method (source 2).
        val builder = ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD)
        builder.setLinkUri(inputContentInfoCompat.linkUri)
        builder.setExtras(extras)
        // A null return from performReceiveContent means the view took all of the content, so any
        // content left over yields false.
        return ViewCompat.performReceiveContent(view, builder.build()) == null
    }

    /**
     * Kind 28 lays out the premium screen and any other kind lays out the preview screen; the
     * insets are returned unchanged, so child views still receive them.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when(kind) {
            28 -> {
                val activity = target as PremiumActivity
                val insetsType = WindowInsetsCompat.Type.systemBars()
                val systemInsets = insets.getInsets(insetsType)
                val close = activity.findViewById<View>(R.id.btnClose)
                val lp = close.layoutParams as ConstraintLayout.LayoutParams
                val density = activity.resources.displayMetrics.density
                // Margins are dp values converted to pixels: with a density of 2.0 and a top inset
                // of 48 px, 16 dp becomes 32 px and the close button's top margin becomes 80 px.
                var margin = (16 * density).toInt()
                lp.topMargin = systemInsets.top + margin
                close.layoutParams = lp
                val action = activity.findViewById<View>(R.id.btnAction)
                val lp2 = action.layoutParams as ConstraintLayout.LayoutParams
                // The action button gets a 20 dp base margin, 40 px at a density of 2.0, plus the
                // bottom system-bar inset.
                margin = (20 * density).toInt()
                lp2.bottomMargin = margin + systemInsets.bottom
                action.layoutParams = lp2
            }
            else -> {
                val activity = target as PreviewActivity
                val insetsType = WindowInsetsCompat.Type.systemBars()
                val systemInsets = insets.getInsets(insetsType)
                val back = activity.findViewById<View>(R.id.btnBack)
                val lp = back.layoutParams as ConstraintLayout.LayoutParams
                // Each margin is rebuilt from the fixed 16 dp base on every call, so repeated
                // inset dispatches replace the earlier value instead of adding to it.
                lp.topMargin = (16 * activity.resources.displayMetrics.density).toInt() + systemInsets.top
                back.layoutParams = lp
                val badge = activity.findViewById<View>(R.id.ivPremiumBadge)
                val lp2 = badge.layoutParams as ConstraintLayout.LayoutParams
                lp2.topMargin = (16 * activity.resources.displayMetrics.density).toInt() + systemInsets.top
                badge.layoutParams = lp2
                val apply = activity.findViewById<View>(R.id.btnApply)
                // The bottom padding is replaced by the inset, not added to it, while the other
                // three sides keep their current padding.
                apply.setPadding(apply.paddingLeft, apply.paddingTop, apply.paddingRight, systemInsets.bottom)
            }
        }
        return insets
    }

    /**
     * Only the first checked id is used, and an empty list does nothing; kind 26 drives the editor
     * and any other kind drives the home screen.
     */
    override fun onCheckedChanged(group: ChipGroup, intersection: List<Int>) {
        when (kind) {
            26 -> {
                val editor = target as EditorActivity
                if (!intersection.isEmpty()) {
                    var chipId = intersection[0]
                    // Any chip id not listed, chipMonth, chipQuarter or chipHalfYear, is stored as
                    // "year".
                    val period = when(chipId) {
                        R.id.chipMonth -> "month"
                        R.id.chipQuarter -> "quarter"
                        R.id.chipHalfYear -> "half_year"
                        else -> "year"
                    }
                    // apply() writes the preference asynchronously, so the haptic feedback and the
                    // button update do not wait for the disk.
                    editor.prefs.sharedPreferences.edit().putString("period_type", period).apply()
                    editor.triggerHaptic()
                    editor.updateApplyButton(0L)
                }
            }
            else -> {
                val home = target as HomeActivity
                val hasSelection = intersection.isEmpty().not()
                if (hasSelection) {
                    var chipId = intersection[0]
                    // Any chip id not listed, chipColors, chipGradient or chipDark, requests the
                    // "All" category.
                    val category = when(chipId) {
                        R.id.chipColors -> "Colors"
                        R.id.chipGradient -> "Gradient"
                        R.id.chipDark -> "Dark"
                        else -> "All"
                    }
                    WallpaperRepository.getWallpapers(home, UiCallbackLambda(0, category, home))
                }
            }
        }
    }

    // The drag handle's accessibility action and the layouts' clipped draw are private lambdas of the library
    // (the handle's expand-or-collapse, and super.dispatchDraw), reached by reflection.
    override fun perform(v: View, accessibilityViewCommand: CommandArguments?): Boolean {
        // kind is ignored, the method is looked up afresh on every call, and the reflected result
        // is cast to Boolean.
        return BottomSheetDragHandleView::class.java.getDeclaredMethod("lambda\$onBottomSheetStateChanged\$0",
            View::class.java, CommandArguments::class.java)
            .apply { isAccessible = true }.invoke(target as BottomSheetDragHandleView, v, accessibilityViewCommand) as Boolean
    }

    /**
     * Kind 10 draws through MaskableFrameLayout's lambda and any other kind draws through
     * NavigationView's lambda, each invoked on the target with the given canvas.
     */
    override fun run(canvas: Canvas) {
        when(kind) {
            10 -> MaskableFrameLayout::class.java.getDeclaredMethod("lambda\$dispatchDraw\$1", Canvas::class.java)
                .apply { isAccessible = true }.invoke(target as MaskableFrameLayout, canvas)
            else -> NavigationView::class.java.getDeclaredMethod("lambda\$dispatchDraw\$0", Canvas::class.java)
                .apply { isAccessible = true }.invoke(target as NavigationView, canvas)
        }
    }

    @Throws(FirebaseFirestoreException::class)
    override fun then(task: Task<Any?>): Any? {
        // Kind 14 continues through SessionReportingCoordinator and 15 through the CountDownLatch
        // helper in Utils; every other kind continues through Transaction with the same task.
        when (kind) {
            14 -> {
                return SessionReportingCoordinator.b(target as SessionReportingCoordinator, task)
            }
            15 -> {
                return Utils.b(target as CountDownLatch, task)
            }
            else -> {
                return Transaction.a(target as Transaction, task)
            }
        }
    }

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val context = target as Context
        val name = configuration.name
        val callback = configuration.callback
        // Null and empty names are both rejected before any helper is built.
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        // The helper is built from the target context and the configuration's name and callback.
        return LazyOpenHelper(context, name, callback, true, true)
    }

    override fun handle(provider: Provider<Any?>) {
        // Kinds 12, 13, 16 and 17 go to the Crashlytics, remote config, App Check and auth
        // handlers; every other kind goes to FirebaseAuthCredentialsProvider. Each receives the
        // target together with the provider.
        when(kind) {
            12 -> {
                CrashlyticsNativeComponentDeferredProxy.b(target as CrashlyticsNativeComponentDeferredProxy, provider)
            }
            13 -> {
                RemoteConfigDeferredProxy.a(target as CrashlyticsRemoteConfigListener, provider)
            }
            16 -> {
                AndroidAppCheckTokenProvider.b(target as AndroidAppCheckTokenProvider, provider)
            }
            17 -> {
                AndroidAuthTokenProvider.d(target as AndroidAuthTokenProvider, provider)
            }
            else -> {
                FirebaseAuthCredentialsProvider.b(target as FirebaseAuthCredentialsProvider, provider)
            }
        }
    }
}
