package settings

/** HTTP/2 settings as a SETTINGS frame carries them: a value per setting id, and which ids are set. */
class Http2Settings {
    private var setIds = 0

    @JvmField
    val values = IntArray(7)

    fun set(id: Int, value: Int): Http2Settings {
        setIds = setIds or (1 shl id)
        values[id] = value
        return this
    }

    fun isSet(id: Int): Boolean = setIds and (1 shl id) != 0
}
