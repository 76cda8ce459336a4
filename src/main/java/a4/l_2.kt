package a4

import android.content.Context

/**
 * The context-bound delegate that SettingsStore keeps for its kinds other than 7; nothing reads
 * more than the context and kind it was built with.
 */
class l_2(@JvmField val context: Context, @JvmField val kind: Int)
