// Stand-in for the tunnel library's hooks (not served by any registry here): GoBackend calls them
// before a tunnel comes up and after it goes down.
package org.amnezia.awg.backend

interface TunnelActionHandler {
    fun beforeUp(tunnel: Tunnel)

    fun afterDown(tunnel: Tunnel)
}
