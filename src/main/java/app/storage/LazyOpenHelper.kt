package app.storage

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper

import androidx.lifecycle.r0

class LazyOpenHelper(
    @JvmField val context: Context?,
    @JvmField val name: String?,
    @JvmField val callback: d0.d_2,
    @JvmField val useNoBackup: Boolean,
    @JvmField val allowDataLoss: Boolean
) : r1.c_2 {

    @JvmField
    var writeAheadLogging: Boolean = false

    // The underlying helper is only created on first access.
    @JvmField
    val helper: w5.g_2 = w5.g_2(r0(this, 4))

    fun getHelper(): s1.g_2 = helper.a() as s1.g_2

    override fun close() {
        if (helper.b !== w5.h.a) {
            getHelper().close()
        }
    }

    override fun m(): s1.c_2 = getHelper().a(true)

    /**
     * The flag is stored whether or not the helper call runs, so it remains readable afterwards.
     */
    override fun setWriteAheadLoggingEnabled(enabled: Boolean) {
        if (helper.b !== w5.h.a) {
            val openHelper: SQLiteOpenHelper = getHelper()
            openHelper.setWriteAheadLoggingEnabled(enabled)
        }
        writeAheadLogging = enabled
    }
}
