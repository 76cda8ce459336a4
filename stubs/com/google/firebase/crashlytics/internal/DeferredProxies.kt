// Stand-in for Crashlytics' deferred component proxies (firebase-crashlytics, not served): keep the component a Deferred hands over.
package com.google.firebase.crashlytics.internal

import com.google.firebase.inject.Provider

class CrashlyticsNativeComponentDeferredProxy {
    @Volatile var component: Any? = null

    companion object {
        /** The native component became available. */
        @JvmStatic
        fun b(proxy: CrashlyticsNativeComponentDeferredProxy, provider: Provider<*>) {
            proxy.component = provider.get()
        }
    }
}

/** Listens to remote config rollouts once remote config is there. */
class CrashlyticsRemoteConfigListener {
    @Volatile var remoteConfig: Any? = null
}

object RemoteConfigDeferredProxy {
    /** Remote config became available: the listener is attached to it. */
    @JvmStatic
    fun a(listener: CrashlyticsRemoteConfigListener, provider: Provider<*>) {
        listener.remoteConfig = provider.get()
    }
}
