// Stand-in for Firestore's user and auth credentials provider (firebase-firestore, not served).
package com.google.firebase.firestore.auth

import com.google.firebase.auth.internal.InternalAuthProvider
import com.google.firebase.inject.Provider

/** A Firestore user: its uid, or null when signed out. */
data class User(val uid: String?)

class FirebaseAuthCredentialsProvider {
    @Volatile var internalAuthProvider: InternalAuthProvider? = null
        private set
    @Volatile var currentUser = User(null)
        private set

    companion object {
        /** The deferred auth component became available: the current user is now the one it has signed in. */
        @JvmStatic
        fun b(credentials: FirebaseAuthCredentialsProvider, provider: Provider<*>) = synchronized(credentials) {
            val auth = provider.get() as InternalAuthProvider?
            credentials.internalAuthProvider = auth
            credentials.currentUser = User(auth?.uid)
        }
    }
}
