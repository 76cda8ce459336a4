package frames

/** The way a logged HTTP/2 frame travels: 0 is inbound, anything else outbound. */
object Direction {
    @JvmStatic
    fun toName(direction: Int): String = if (direction == 0) "INBOUND" else "OUTBOUND"
}
