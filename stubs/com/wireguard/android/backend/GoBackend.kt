// Stand-in for the tunnel library's GoBackend: no VPN device, kernel tunnel or userspace engine
// exists here, so it only records what it is told.
package com.wireguard.android.backend

import android.content.Context
import android.content.Intent
import com.wireguard.config.Config

class GoBackend(context: Context) : Backend {
    /** Each tunnel's state and config by tunnel name, as last set. */
    val states = HashMap<String, Tunnel.State>()
    val configs = HashMap<String, Config?>()

    /** The SOCKS5 and Pi-hole settings, as last given. */
    val settings = HashMap<String, Any?>()

    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        states[tunnel.getName()] = state
        configs[tunnel.getName()] = config
        return state
    }

    fun setSocks5Enabled(enabled: Boolean) {
        settings["socks5_enabled"] = enabled
    }

    fun setSocks5OrientationVpnToSocks(vpnToSocks: Boolean) {
        settings["socks5_orientation_vpn_to_socks"] = vpnToSocks
    }

    fun setPiholeEnabled(enabled: Boolean) {
        settings["pihole_enabled"] = enabled
    }

    fun setPiHoleDns(dns: String?) {
        settings["pihole_dns"] = dns
    }

    class VpnService : android.net.VpnService() {
        companion object {
            /** Android's own check: null when the app may run a VPN, else the consent intent. */
            fun prepare(context: Context): Intent? = android.net.VpnService.prepare(context)
        }
    }
}
