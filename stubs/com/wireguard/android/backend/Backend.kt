// Stand-in for the tunnel library's Backend type (the library is not available here).
package com.wireguard.android.backend

import com.wireguard.config.Config

/** Brings tunnels up and down on a VPN device. */
interface Backend {
    /** Sets the tunnel's state with the given config and returns the state it is now in. */
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State
}
