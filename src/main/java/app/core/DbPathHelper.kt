package app.core

import app.work.WorkLogger

abstract class DbPathHelper {
    companion object {
        @JvmField
        val TAG: String = WorkLogger.tagWithPrefix("WrkDbPathHelper")

        /**
         * Suffixes added to the database path to name its companion files.
         */
        @JvmField
        val SIDECAR_SUFFIXES: Array<String> = arrayOf("-journal", "-shm", "-wal")
    }
}
