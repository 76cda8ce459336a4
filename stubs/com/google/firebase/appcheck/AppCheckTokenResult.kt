// Stand-in for App Check's token result (firebase-appcheck-interop, not served).
package com.google.firebase.appcheck

open class AppCheckTokenResult(val token: String)
