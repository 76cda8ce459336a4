package app.storage

import android.content.Context

/**
 * The context-bound delegate that SettingsStore keeps for its kinds other than 7; nothing reads
 * more than the context and kind it was built with.
 */
class ContextDelegate(@JvmField val context: Context, @JvmField val kind: Int)
