// Plain stand-in for the tunnel library's GoBackend (not served by any registry here): the device's
// tunnel can't be opened in this host, so it only keeps which tunnel runs and reports each change to
// that tunnel. Like the device, it refuses UP while VPN consent is missing.
package org.amnezia.awg.backend

import android.content.Context
import android.net.VpnService
import org.amnezia.awg.config.Config

class GoBackend(private val context: Context, private val handler: TunnelActionHandler) {
    private var running: Tunnel? = null

    @Synchronized
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        if (state == Tunnel.State.UP) {
            requireNotNull(config) { "No config for ${tunnel.name}" }
            check(VpnService.prepare(context) == null) { "VPN permission not granted" }
            handler.beforeUp(tunnel)
            running = tunnel
            tunnel.onStateChange(Tunnel.State.UP)
        } else if (running === tunnel) {
            running = null
            handler.afterDown(tunnel)
            tunnel.onStateChange(Tunnel.State.DOWN)
        }
        return if (running === tunnel) Tunnel.State.UP else Tunnel.State.DOWN
    }
}
