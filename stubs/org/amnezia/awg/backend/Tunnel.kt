// Stand-in for the tunnel library's Tunnel type (not served by any registry here): a named tunnel
// that the backend tells of each state it reaches.
package org.amnezia.awg.backend

interface Tunnel {
    val name: String

    fun onStateChange(newState: State)

    enum class State { DOWN, UP }
}
