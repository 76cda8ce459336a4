package registry

/** One decoder registration: the data class it accepts and the resource class it yields. */
class DecoderEntry(@JvmField val dataClass: Class<*>, @JvmField val resourceClass: Class<*>)
