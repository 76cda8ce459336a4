/*
 * Builds a framework SupportSQLiteOpenHelper only when a database or the helper is first
 * requested, and forwards calls to it. A write-ahead-logging choice made earlier is held in a
 * field and applied by the lazy initializer. Later choices are passed straight on.
 */
package app.storage

import android.content.Context

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class LazyOpenHelper(
    @JvmField val context: Context?,
    @JvmField val name: String?,
    @JvmField val callback: SupportSQLiteOpenHelper.Callback,
    @JvmField val useNoBackup: Boolean,
    @JvmField val allowDataLoss: Boolean
) : SupportSQLiteOpenHelper {

    @JvmField
    var writeAheadLogging: Boolean = false

    // The underlying helper is only created on first access.
    @JvmField
    val helper: Lazy<SupportSQLiteOpenHelper> = lazy {
        // context!! throws NullPointerException here, at first access, when the wrapper was built
        // with a null context.
        FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration(context!!, name, callback, useNoBackup, allowDataLoss)
        ).also { it.setWriteAheadLoggingEnabled(writeAheadLogging) }
    }

    fun getHelper(): SupportSQLiteOpenHelper = helper.value

    override val databaseName: String?
        get() = name

    override fun close() {
        // Checking first keeps close from building a helper only to close it.
        if (helper.isInitialized()) {
            getHelper().close()
        }
    }

    override val writableDatabase: SupportSQLiteDatabase
        get() = getHelper().writableDatabase

    override val readableDatabase: SupportSQLiteDatabase
        get() = getHelper().readableDatabase

    override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
        if (helper.isInitialized()) {
            val openHelper: SupportSQLiteOpenHelper = getHelper()
            openHelper.setWriteAheadLoggingEnabled(enabled)
        }
        writeAheadLogging = enabled
    }
}
