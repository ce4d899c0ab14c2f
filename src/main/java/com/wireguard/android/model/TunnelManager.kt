package com.wireguard.android.model

import com.wireguard.android.Application
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The app's tunnels by name. Every state change goes through the application's backend, and each
 * tunnel keeps the state that the backend reports back.
 */
class TunnelManager {
    private val tunnels = LinkedHashMap<String, ManagedTunnel>()

    fun getTunnels(): Map<String, ManagedTunnel> = tunnels

    fun create(name: String, config: Config?): ManagedTunnel =
        ManagedTunnel(name, config).also { tunnels[name] = it }
}

class ManagedTunnel internal constructor(private val name: String, config: Config?) : Tunnel {
    var config: Config? = config
        private set
    var state = Tunnel.State.DOWN
        private set

    override fun getName(): String = name

    /** A tunnel that is up is brought up again with the new config. */
    suspend fun setConfigAsync(config: Config) {
        if (state == Tunnel.State.UP) setState(Tunnel.State.UP, config)
        this.config = config
    }

    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State = setState(state, config)

    private suspend fun setState(state: Tunnel.State, config: Config?): Tunnel.State =
        withContext(Dispatchers.IO) { Application.getBackend().setState(this@ManagedTunnel, state, config) }
            .also { this.state = it }
}
