package com.example.prizmwg

import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.TunnelActionHandler

/**
 * Runs nothing around a tunnel coming up or going down.
 */
class NoOpTunnelActionHandler : TunnelActionHandler {
    override fun beforeUp(tunnel: Tunnel) {}

    override fun afterDown(tunnel: Tunnel) {}
}
