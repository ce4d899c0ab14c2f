/*
 * Holds one snapshot of the token screen: settings, connection status, usage data and server list,
 * each list or usage block with its own refreshing flag and error text. Derived properties are
 * recomputed from these fields on every read, so they keep no state of their own.
 */
package com.wireguard.android.viewmodel

import com.wireguard.android.R

data class TokenUiState(
    val token: String = "",
    val proxy: String = "",
    val socks5Enabled: Boolean = false,
    val socks5RouteToVpn: Boolean = false,
    val vpnRouteToSocks: Boolean = false,
    val piHoleEnabled: Boolean = false,
    val connectionStatus: ConnectionStatus = ConnectionStatus.Idle,
    val tokenStatus: TokenUsageState? = null,
    val tokenStatusRefreshing: Boolean = false,
    val tokenStatusError: String? = null,
    val servers: List<ServerOptionState> = emptyList(),
    val selectedServerHost: String = "",
    val serversRefreshing: Boolean = false,
    val serversError: String? = null,
) {
    /**
     * Blank means empty or whitespace-only, so a token of spaces keeps connect disabled, as does
     * an attempt already in progress.
     */
    val isConnectEnabled: Boolean
        get() = token.isNotBlank() && connectionStatus != ConnectionStatus.Connecting

    /**
     * Returns the first server whose hostname matches, or null when none does.
     */
    val selectedServer: ServerOptionState?
        get() = servers.firstOrNull { it.hostname == selectedServerHost }

    val currentStatusMessage: StatusMessage
        get() = when (val status = connectionStatus) {
            ConnectionStatus.Idle -> StatusMessage.Resource(R.string.status_idle)
            ConnectionStatus.Connecting -> StatusMessage.Resource(R.string.status_connecting)
            is ConnectionStatus.Error -> StatusMessage.Text(status.message)
            ConnectionStatus.Connected -> StatusMessage.Resource(R.string.status_connected)
        }

    val connectButtonState: ConnectButtonState
        get() = when (connectionStatus) {
            ConnectionStatus.Connecting -> ConnectButtonState.Loading
            ConnectionStatus.Connected -> ConnectButtonState.Disconnect
            else -> ConnectButtonState.Connect
        }

    sealed interface StatusMessage {
        data class Resource(val resId: Int) : StatusMessage
        data class Text(val value: String) : StatusMessage
    }

    enum class ConnectButtonState {
        Connect,
        Loading,
        Disconnect,
    }
}
