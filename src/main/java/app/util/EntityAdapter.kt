package app.util

import androidx.room.RoomDatabase

/** The insertion adapter that a type 0 DotGridRenderer keeps beside its database; kind names its entity. */
class EntityAdapter(@JvmField val database: RoomDatabase, @JvmField val kind: Int)
