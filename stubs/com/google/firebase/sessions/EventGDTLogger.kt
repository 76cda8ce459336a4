// Stand-in for Firebase Sessions' event logger (firebase-sessions, not served): encodes a session event for the transport.
package com.google.firebase.sessions

import org.json.JSONObject

data class SessionEvent(val eventType: String, val sessionId: String, val timestampUs: Long)

class EventGDTLogger {
    companion object {
        /** The transport's transform: the event as JSON bytes. */
        @JvmStatic
        fun a(logger: EventGDTLogger, event: SessionEvent): ByteArray =
            JSONObject().put("event_type", event.eventType).put("session_id", event.sessionId)
                .put("event_timestamp_us", event.timestampUs).toString().toByteArray()
    }
}
