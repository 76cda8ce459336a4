package app.flow.internal

/** Marks "nothing seen yet", so that a first null still counts as a value. */
@JvmField
val UNSET = Any()
