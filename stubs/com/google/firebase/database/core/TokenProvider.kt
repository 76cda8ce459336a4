// Stand-in for the Realtime Database's token provider type (firebase-database, not served).
package com.google.firebase.database.core

interface TokenProvider {
    fun interface TokenChangeListener {
        fun onTokenChange(token: String?)
    }
}
