/*
 * Adapts a framework SQLiteProgram to the SupportSQLiteProgram interface, passing each bind, clear
 * and close call unchanged to the wrapped program.
 */
package app.storage

import android.database.sqlite.SQLiteProgram

import androidx.sqlite.db.SupportSQLiteProgram

open class SQLiteProgramBinder(@JvmField public final val program: SQLiteProgram) : SupportSQLiteProgram {
    /**
     * i is SQLite's 1-based parameter index, passed through as given, so the first ? is bound with
     * i = 1.
     */
    public final override fun bindLong(i: Int, value: Long) {
        program.bindLong(i, value)
    }

    public final override fun bindDouble(i: Int, value: Double) {
        program.bindDouble(i, value)
    }

    public final override fun bindString(i: Int, value: String) {
        program.bindString(i, value)
    }

    public final override fun bindNull(i: Int) {
        program.bindNull(i)
    }

    public final override fun bindBlob(i: Int, value: ByteArray) {
        program.bindBlob(i, value)
    }

    public final override fun clearBindings() {
        program.clearBindings()
    }

    public final override fun close() {
        program.close()
    }
}
