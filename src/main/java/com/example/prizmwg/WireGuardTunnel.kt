package com.example.prizmwg

import org.amnezia.awg.backend.Tunnel

/**
 * A tunnel known by its name that hands each state the backend reports to onChange.
 */
class WireGuardTunnel(
    override val name: String,
    private val onChange: (Tunnel.State) -> Unit
) : Tunnel {
    override fun onStateChange(newState: Tunnel.State) = onChange(newState)
}
