/*
 * Connects a user's access token to a WireGuard tunnel and keeps a single UI state in step with
 * stored settings, the server list and the token's bandwidth status. Stored settings stream in
 * through long-lived collectors, and user edits are written back to UserKnobs, the token and proxy
 * after a 400 ms debounce. Connecting runs in a fixed order: exchange the token for a config,
 * store the resolved feature flags, parse the config, bring up the named tunnel, refresh token
 * status, then report Connected. Every step writes into the shared `_uiState`, and the Job fields
 * let a newer action cancel the work an older one left running.
 */
package com.wireguard.android.viewmodel

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.wireguard.android.Application
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.android.network.TokenExchangeResult
import com.wireguard.android.network.TokenRepository
import com.wireguard.android.util.UserKnobs
import com.wireguard.config.Config

import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * The repository defaults to a new TokenRepository, so a caller or test can pass its own, and the
 * UI reads state only through the read-only `uiState`.
 */
class TokenViewModel(
    private val repository: TokenRepository = TokenRepository(),
) : ViewModel() {

    /**
     * Every writer copies the current state and changes only its own fields, so concurrent
     * collectors and actions do not erase one another's values.
     */
    internal val _uiState = MutableStateFlow(TokenUiState())
    val uiState: StateFlow<TokenUiState> = _uiState
    /**
     * Each persist job holds a pending debounced write, and a new edit cancels it so only the
     * latest value within 400 ms is saved.
     */
    private var tokenPersistJob: Job? = null
    private var proxyPersistJob: Job? = null
    /**
     * These two are always replaced together in restartTokenStatusMonitoring, so at most one
     * refresh and one polling loop exist for the current token.
     */
    private var tokenStatusRefreshJob: Job? = null
    private var tokenStatusPollingJob: Job? = null

    init {
        viewModelScope.launch {
            // The first stored token fills the field only while it is still blank, so text the
            // user has already typed is not overwritten.
            UserKnobs.accessToken.first()?.let { storedToken ->
                _uiState.update { state ->
                    if (state.token.isBlank()) state.copy(token = storedToken) else state
                }
                restartTokenStatusMonitoring(storedToken)
            }
        }
        viewModelScope.launch {
            // A null stored token becomes an empty string, which is too short to look up, so
            // monitoring clears the status instead of polling.
            UserKnobs.accessToken.collectLatest { storedToken ->
                _uiState.update { state -> state.copy(token = storedToken.orEmpty()) }
                restartTokenStatusMonitoring(storedToken.orEmpty())
            }
        }
        viewModelScope.launch {
            UserKnobs.proxy.collectLatest { storedProxy ->
                _uiState.update { state -> state.copy(proxy = storedProxy.orEmpty()) }
            }
        }
        viewModelScope.launch {
            UserKnobs.selectedServerHost.collectLatest { storedHost ->
                _uiState.update { state -> state.copy(selectedServerHost = storedHost.orEmpty()) }
            }
        }
        viewModelScope.launch {
            UserKnobs.socks5OrientationVpnToSocks5.collectLatest { vpnToSocks5 ->
                _uiState.update { state ->
                    val socks5Enabled = state.socks5Enabled
                    state.copy(
                        socks5RouteToVpn = socks5Enabled && !vpnToSocks5,
                        vpnRouteToSocks = socks5Enabled && vpnToSocks5,
                    )
                }
            }
        }
        viewModelScope.launch {
            UserKnobs.socks5Enabled.collectLatest { socks5Enabled ->
                _uiState.update { state ->
                    val vpnToSocks = state.vpnRouteToSocks
                    state.copy(
                        socks5Enabled = socks5Enabled,
                        socks5RouteToVpn = socks5Enabled && !vpnToSocks,
                        vpnRouteToSocks = socks5Enabled && vpnToSocks,
                    )
                }
            }
        }
        viewModelScope.launch {
            UserKnobs.piholeEnabled.collectLatest { enabled ->
                _uiState.update { state -> state.copy(piHoleEnabled = enabled) }
            }
        }
        viewModelScope.launch {
            // The first server load shows the loading indicator.
            refreshServers(forceLoading = true)
        }
    }

    /**
     * The field updates at once and monitoring restarts on every keystroke, but storage gets only
     * the value that stayed unchanged for 400 ms, with an empty token stored as null.
     */
    fun onTokenChanged(value: String) {
        val normalizedToken = value.trim()
        _uiState.update { it.copy(token = normalizedToken) }
        restartTokenStatusMonitoring(normalizedToken)
        tokenPersistJob?.cancel()
        tokenPersistJob = viewModelScope.launch {
            delay(400)
            UserKnobs.setAccessToken(normalizedToken.takeIf { token -> token.isNotEmpty() })
        }
    }

    /**
     * Works like the token handler without status monitoring: a trimmed value, a 400 ms debounced
     * write, and null for empty.
     */
    fun onProxyChanged(value: String) {
        val normalizedProxy = value.trim()
        _uiState.update { it.copy(proxy = normalizedProxy) }
        proxyPersistJob?.cancel()
        proxyPersistJob = viewModelScope.launch {
            delay(400)
            UserKnobs.setProxy(normalizedProxy.takeIf { proxy -> proxy.isNotEmpty() })
        }
    }

    /**
     * Host selection is written at once without a debounce, and a blank host is stored as null.
     */
    fun onServerSelected(hostname: String) {
        val normalizedHost = hostname.trim()
        _uiState.update { it.copy(selectedServerHost = normalizedHost) }
        viewModelScope.launch {
            UserKnobs.setSelectedServerHost(normalizedHost.takeIf { host -> host.isNotEmpty() })
        }
    }

    fun refreshServersManually() {
        viewModelScope.launch {
            refreshServers(forceLoading = true)
        }
    }

    /**
     * A token too short to look up gets a visible message here, while automatic monitoring clears
     * the error silently, and polling is left running.
     */
    fun refreshTokenStatusManually() {
        val token = _uiState.value.token.trim()
        if (!shouldLookupTokenStatus(token)) {
            _uiState.update { state ->
                state.copy(
                    tokenStatus = null,
                    tokenStatusRefreshing = false,
                    tokenStatusError = "Enter a complete token to load bandwidth status.",
                )
            }
            return
        }
        viewModelScope.launch {
            refreshTokenStatus(token, showLoading = true)
        }
    }

    // SOCKS5 is kept off whatever the toggle says.
    fun onSocksEnabledChanged(enabled: Boolean) {
        _uiState.update { it.copy(socks5Enabled = false, socks5RouteToVpn = false, vpnRouteToSocks = false) }
        viewModelScope.launch {
            UserKnobs.setSocks5Enabled(false)
            val backend = Application.getBackend()
            // Only a GoBackend receives the setting, and other backends rely on the stored value
            // alone.
            if (backend is GoBackend) backend.setSocks5Enabled(false)
        }
    }

    /**
     * This and the next handler ignore `enabled`: both route flags are cleared and the stored and
     * backend orientation are set to false.
     */
    fun onSocksRouteToVpnChanged(enabled: Boolean) {
        val vpnToSocks = false
        _uiState.update { it.copy(socks5RouteToVpn = false, vpnRouteToSocks = false) }
        viewModelScope.launch {
            UserKnobs.setSocks5OrientationVpnToSocks5(vpnToSocks)
            val backend = Application.getBackend()
            if (backend is GoBackend) backend.setSocks5OrientationVpnToSocks(vpnToSocks)
        }
    }

    fun onVpnRouteToSocksChanged(enabled: Boolean) {
        val vpnToSocks = false
        _uiState.update { it.copy(socks5RouteToVpn = false, vpnRouteToSocks = false) }
        viewModelScope.launch {
            UserKnobs.setSocks5OrientationVpnToSocks5(vpnToSocks)
            val backend = Application.getBackend()
            if (backend is GoBackend) backend.setSocks5OrientationVpnToSocks(vpnToSocks)
        }
    }

    /**
     * State changes first so the toggle responds at once, then the value is persisted and pushed
     * to a GoBackend.
     */
    fun onPiHoleChanged(enabled: Boolean) {
        _uiState.update { it.copy(piHoleEnabled = enabled) }
        viewModelScope.launch {
            UserKnobs.setPiholeEnabled(enabled)
            val backend = Application.getBackend()
            if (backend is GoBackend) backend.setPiholeEnabled(enabled)
        }
    }

    /**
     * Connected toggles the tunnel down, Connecting ignores the tap so a second exchange is not
     * started, and Idle or Error begin a new connection.
     */
    fun onConnectClicked() {
        when (_uiState.value.connectionStatus) {
            ConnectionStatus.Connected -> disconnectActiveTunnel()
            ConnectionStatus.Connecting -> return
            else -> initiateConnection()
        }
    }

    /**
     * The state is read once, and a blank token fails with an error before any network call.
     */
    private fun initiateConnection() {
        val snapshot = _uiState.value
        val token = snapshot.token.trim()

        if (token.isBlank()) {
            _uiState.value = snapshot.copy(connectionStatus = ConnectionStatus.Error("Token required"))
            return
        }

        _uiState.value = snapshot.copy(connectionStatus = ConnectionStatus.Connecting)

        viewModelScope.launch {
            // A blank selection is passed as null, leaving the server choice to the repository.
            val requestedHost = snapshot.selectedServerHost.ifBlank { null }
            repository.exchangeToken(token = token, targetServer = requestedHost).fold(
                onSuccess = { result ->
                    _uiState.value = connectWithWireGuard(result)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        connectionStatus = ConnectionStatus.Error(error.message ?: "Unable to connect")
                    )
                },
            )
        }
    }

    /**
     * A missing tunnel still ends in Idle because the safe call just skips it, while an exception
     * becomes an Error carrying its message.
     */
    private fun disconnectActiveTunnel() {
        viewModelScope.launch {
            val newState = runCatching {
                val tunnelManager = Application.getTunnelManager()
                val tunnel = tunnelManager.getTunnels()[DEMO_TUNNEL_NAME]
                tunnel?.setStateAsync(Tunnel.State.DOWN)
                ConnectionStatus.Idle
            }.getOrElse { error ->
                ConnectionStatus.Error(error.message ?: "Failed to disconnect")
            }
            _uiState.update { state -> state.copy(connectionStatus = newState) }
            // Status is refreshed without the loading indicator after the state change, so usage
            // reflects the ended session.
            refreshTokenStatus(_uiState.value.token.trim(), showLoading = false)
        }
    }

    /**
     * Any thrown step skips the later ones, so a bad config never reaches the tunnel, and the
     * failure is logged and returned as an Error state.
     */
    private suspend fun connectWithWireGuard(result: TokenExchangeResult): TokenUiState {
        return runCatching {
            applyResolvedFeatureState(result)
            val config = parseConfig(result.wireGuardConfig)
            ensureDemoTunnel(config)
            // A token-status failure is folded into tokenStatusError inside refreshTokenStatus, so it
            // does not stop the Connected result.
            refreshTokenStatus(_uiState.value.token.trim(), showLoading = false)
            _uiState.value.copy(connectionStatus = ConnectionStatus.Connected)
        }.getOrElse { error ->
            val message = error.message ?: "WireGuard apply failed"
            Log.e(TAG, message, error)
            _uiState.value.copy(connectionStatus = ConnectionStatus.Error(message))
        }
    }

    /**
     * Parsing runs on the IO dispatcher, and both streams are closed by `use` even when
     * Config.parse throws.
     */
    private suspend fun parseConfig(configText: String): Config = withContext(Dispatchers.IO) {
        ByteArrayInputStream(configText.toByteArray(StandardCharsets.UTF_8)).use { input ->
            BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).use { reader ->
                Config.parse(reader)
            }
        }
    }

    /**
     * A tunnel is looked up by the fixed name or created, and the config is applied even to an
     * existing one, so each connect replaces the previous session's keys and peers.
     */
    private suspend fun ensureDemoTunnel(config: Config) {
        val tunnelManager = Application.getTunnelManager()
        val tunnels = tunnelManager.getTunnels()
        val tunnel = tunnels[DEMO_TUNNEL_NAME] ?: tunnelManager.create(DEMO_TUNNEL_NAME, config)
        tunnel.setConfigAsync(config)
        tunnel.setStateAsync(Tunnel.State.UP)
    }

    /**
     * SOCKS5 is forced off, Pi-hole comes from the server result or keeps the current value when
     * absent, and blank DNS becomes null.
     */
    private suspend fun applyResolvedFeatureState(result: TokenExchangeResult) {
        val enabled = false
        val vpnToSocks = false
        val piHoleEnabled = result.piHoleEnabled ?: _uiState.value.piHoleEnabled
        val piHoleDns = result.piHoleDns?.trim()?.takeIf { it.isNotEmpty() }

        UserKnobs.setSocks5Enabled(enabled)
        UserKnobs.setSocks5OrientationVpnToSocks5(vpnToSocks)
        UserKnobs.setPiholeEnabled(piHoleEnabled)
        UserKnobs.setPiHoleDns(piHoleDns)
        val backend = Application.getBackend()
        if (backend is GoBackend) {
            backend.setSocks5Enabled(enabled)
            backend.setSocks5OrientationVpnToSocks(vpnToSocks)
            backend.setPiholeEnabled(piHoleEnabled)
            backend.setPiHoleDns(piHoleDns)
        }

        // The same derivation as the collectors is used, so with enabled false both route flags
        // become false.
        _uiState.update { state ->
            state.copy(
                socks5Enabled = enabled,
                socks5RouteToVpn = enabled && !vpnToSocks,
                vpnRouteToSocks = enabled && vpnToSocks,
                piHoleEnabled = piHoleEnabled,
            )
        }
    }

    /**
     * Cancelling first stops results for a previous token from landing after the token changed.
     */
    internal fun restartTokenStatusMonitoring(token: String) {
        tokenStatusRefreshJob?.cancel()
        tokenStatusPollingJob?.cancel()
        // A short token clears the status and error without a request.
        if (!shouldLookupTokenStatus(token)) {
            _uiState.update { state ->
                state.copy(
                    tokenStatus = null,
                    tokenStatusRefreshing = false,
                    tokenStatusError = null,
                )
            }
            return
        }
        tokenStatusRefreshJob = viewModelScope.launch {
            refreshTokenStatus(token, showLoading = true)
        }
        // The polling loop first waits a full period, because the refresh job already covers the
        // immediate load, and each pass reads the token from state rather than the captured one.
        tokenStatusPollingJob = viewModelScope.launch {
            while (isActive) {
                delay(TOKEN_STATUS_POLL_MS)
                val latestToken = _uiState.value.token.trim()
                refreshTokenStatus(latestToken, showLoading = false)
            }
        }
    }

    /**
     * `showLoading` only controls whether the indicator turns on and the old error is cleared
     * before the request.
     */
    private suspend fun refreshTokenStatus(token: String, showLoading: Boolean) {
        val normalizedToken = token.trim()
        if (!shouldLookupTokenStatus(normalizedToken)) {
            _uiState.update { state ->
                state.copy(
                    tokenStatus = null,
                    tokenStatusRefreshing = false,
                    tokenStatusError = null,
                )
            }
            return
        }
        if (showLoading) {
            _uiState.update { state ->
                state.copy(
                    tokenStatusRefreshing = true,
                    tokenStatusError = null,
                )
            }
        }
        repository.getTokenStatus(normalizedToken).fold(
            onSuccess = { status ->
                _uiState.update { state ->
                    state.copy(
                        tokenStatus = status.toUiState(),
                        tokenStatusRefreshing = false,
                        tokenStatusError = null,
                    )
                }
            },
            onFailure = { error ->
                _uiState.update { state ->
                    state.copy(
                        tokenStatusRefreshing = false,
                        tokenStatusError = error.message ?: "Unable to load token status.",
                    )
                }
            },
        )
    }

    /**
     * With forceLoading false only the old error is cleared and no indicator is shown.
     */
    private suspend fun refreshServers(forceLoading: Boolean = false) {
        if (forceLoading) {
            _uiState.update { state ->
                state.copy(
                    serversRefreshing = true,
                    serversError = null,
                )
            }
        } else {
            _uiState.update { state -> state.copy(serversError = null) }
        }

        repository.getServers().fold(
            onSuccess = { servers ->
                val mappedServers = servers
                    .map { it.toUiState() }
                    .sortedWith(
                        compareBy<ServerOptionState> { it.hostname.lowercase() }
                            .thenBy { it.hostname }
                    )
                val selectedServer = chooseSelectedServer(
                    servers = mappedServers,
                    current = _uiState.value.selectedServerHost,
                )
                _uiState.update { state ->
                    state.copy(
                        servers = mappedServers,
                        selectedServerHost = selectedServer,
                        serversRefreshing = false,
                        serversError = null,
                    )
                }
                UserKnobs.setSelectedServerHost(selectedServer.ifBlank { null })
            },
            onFailure = { error ->
                _uiState.update { state ->
                    state.copy(
                        serversRefreshing = false,
                        serversError = error.message ?: "Unable to load server list.",
                    )
                }
            },
        )
    }

    /**
     * The current host is kept while the list still contains it, otherwise the first host is used,
     * so current x with list a, b gives a, and an empty list gives an empty string.
     */
    private fun chooseSelectedServer(
        servers: List<ServerOptionState>,
        current: String,
    ): String {
        if (current.isNotBlank() && servers.any { it.hostname == current }) {
            return current
        }
        return servers.firstOrNull()?.hostname.orEmpty()
    }

    /**
     * Only letters and digits count, so a token of 24 alphanumerics split by dashes passes, while
     * 23 alphanumerics do not.
     */
    private fun shouldLookupTokenStatus(token: String): Boolean {
        val cleaned = token.filter { it.isLetterOrDigit() }
        return cleaned.length >= MIN_TOKEN_KEY_CHARS
    }

    /**
     * All of these jobs run in viewModelScope, which the lifecycle library also cancels when the
     * ViewModel is cleared.
     */
    override fun onCleared() {
        tokenPersistJob?.cancel()
        tokenStatusRefreshJob?.cancel()
        tokenStatusPollingJob?.cancel()
        super.onCleared()
    }

    companion object {
        /**
         * Connect and disconnect both find the tunnel by this name.
         */
        private const val DEMO_TUNNEL_NAME = "vader-demo"
        private const val MIN_TOKEN_KEY_CHARS = 24
        /**
         * 5 * 60 * 1000 is 300000 ms, one poll every five minutes.
         */
        private const val TOKEN_STATUS_POLL_MS = 5 * 60 * 1000L
        private const val TAG = "TokenViewModel"
    }
}
