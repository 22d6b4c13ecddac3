package com.example.prizmwg

import android.content.Context
import org.amnezia.awg.backend.GoBackend

object VpnBackendHolder {
    @Volatile
    var backend: GoBackend? = null
    @Volatile
    var activeTunnel: WireGuardTunnel? = null
    @Volatile
    var isTunnelUp: Boolean = false

    /**
     * Synchronized so concurrent callers share one GoBackend, built with the application context
     * so no Activity is held.
     */
    @Synchronized
    fun obtainBackend(context: Context): GoBackend {
        val backendInstance: GoBackend
        val currentBackend = backend
        if (currentBackend != null) {
            backendInstance = currentBackend
        } else {
            backendInstance = GoBackend(context.applicationContext, NoOpTunnelActionHandler())
            backend = backendInstance
        }
        return backendInstance
    }
}
