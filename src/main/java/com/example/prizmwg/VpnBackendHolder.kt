/*
 * Process-wide holder that lazily creates one GoBackend and tracks the active tunnel and its up
 * state.
 */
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
     * Synchronized so concurrent first calls share one backend.
     */
    @Synchronized
    fun obtainBackend(context: Context): GoBackend =
        backend ?: GoBackend(context.applicationContext, NoOpTunnelActionHandler()).also { backend = it }
}
