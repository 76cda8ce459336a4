package app.util

/** Hands CallbackAdapter's context rescheduling its event store (second) and its scheduler (third). */
class ValueHolder(val second: Any?, val third: Any?)
