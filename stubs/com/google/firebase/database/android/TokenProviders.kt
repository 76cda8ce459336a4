// Stand-in for the Realtime Database's Android token providers (firebase-database, not served): hold the auth and App Check components handed over, pass new tokens on.
package com.google.firebase.database.android

import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.auth.internal.InternalAuthProvider
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.inject.Provider
import com.google.firebase.internal.InternalTokenResult

class AndroidAuthTokenProvider : TokenProvider {
    @Volatile var internalAuth: InternalAuthProvider? = null

    companion object {
        /** The deferred auth component became available. */
        @JvmStatic
        fun d(tokenProvider: AndroidAuthTokenProvider, provider: Provider<*>) {
            tokenProvider.internalAuth = provider.get() as InternalAuthProvider?
        }

        /** An ID token changed: the listener gets the new token. */
        @JvmStatic
        fun c(listener: TokenProvider.TokenChangeListener, result: InternalTokenResult) = listener.onTokenChange(result.token)
    }
}

class AndroidAppCheckTokenProvider : TokenProvider {
    @Volatile var appCheck: Any? = null

    companion object {
        /** The deferred App Check component became available. */
        @JvmStatic
        fun b(tokenProvider: AndroidAppCheckTokenProvider, provider: Provider<*>) {
            tokenProvider.appCheck = provider.get()
        }

        /** An App Check token changed: the listener gets the new token. */
        @JvmStatic
        fun f(listener: TokenProvider.TokenChangeListener, result: AppCheckTokenResult) = listener.onTokenChange(result.token)
    }
}
