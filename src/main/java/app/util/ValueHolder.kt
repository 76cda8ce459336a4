package app.util

/** Hands CallbackAdapter's context rescheduling its event store and its scheduler. */
class ValueHolder(val eventStore: Any?, val scheduler: Any?)
