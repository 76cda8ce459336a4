/*
 * Holds a prefixed WorkManager log tag and the journal, shared-memory and write-ahead suffixes
 * that SQLite uses for its side files.
 */
package app.core

import androidx.work.Logger

abstract class DbPathHelper {
    companion object {
        @JvmField
        val TAG: String = Logger.tagWithPrefix("WrkDbPathHelper")

        @JvmField
        val SIDECAR_SUFFIXES: Array<String> = arrayOf("-journal", "-shm", "-wal")
    }
}
