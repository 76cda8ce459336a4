package transport

/** The HTTP/2 settings the frame logger names, with their ids (RFC 7540, section 6.5.2). */
enum class SettingId(@JvmField val id: Int) {
    HEADER_TABLE_SIZE(1),
    ENABLE_PUSH(2),
    MAX_CONCURRENT_STREAMS(3),
    INITIAL_WINDOW_SIZE(4),
    MAX_FRAME_SIZE(5),
    MAX_HEADER_LIST_SIZE(6)
}
