package app.storage

import android.database.sqlite.SQLiteProgram

/**
 * Parameter indices are 1-based, as SQLiteProgram bind methods expect.
 */
open class SQLiteProgramBinder(@JvmField public final val program: SQLiteProgram) : r1.d_2 {
    public final override fun k(i: Int, value: Long) {
        program.bindLong(i, value)
    }

    public final override fun h(i: Int, value: Double) {
        program.bindDouble(i, value)
    }

    public final override fun e(i: Int, value: String) {
        program.bindString(i, value)
    }

    public final override fun p(i: Int) {
        program.bindNull(i)
    }

    public final override fun l(i: Int, value: ByteArray) {
        program.bindBlob(i, value)
    }

    /**
     * Closes the wrapped program; no further binds should follow.
     */
    public final override fun close() {
        program.close()
    }
}
