/*
 * Each getter builds a cold Flow through read, and that flow touches the preferences only when
 * collected. It emits the current value, emits again on each change notice for its key and drops
 * repeats. Setters write through the androidx edit extension. Both sides call
 * Application.getPreferences, so Application.onCreate must have run first.
 */
package com.wireguard.android.util

import android.content.SharedPreferences
import androidx.core.content.edit
import com.wireguard.android.Application
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The settings that survive a restart, kept in the application's preferences. Each reader emits
 * the stored value and then every change of it; a setter given null removes the value.
 */
object UserKnobs {
    /**
     * These strings are the stored preference names, so changing one leaves values saved under the
     * old name unread.
     */
    private const val ACCESS_TOKEN = "access_token"
    private const val PROXY = "proxy"
    private const val SELECTED_SERVER_HOST = "selected_server_host"
    private const val PIHOLE_DNS = "pihole_dns"
    private const val SOCKS5_ENABLED = "socks5_enabled"
    private const val SOCKS5_ORIENTATION_VPN_TO_SOCKS5 = "socks5_orientation_vpn_to_socks5"
    private const val PIHOLE_ENABLED = "pihole_enabled"

    val accessToken: Flow<String?>
        get() = read(ACCESS_TOKEN) { getString(it, null) }

    val proxy: Flow<String?>
        get() = read(PROXY) { getString(it, null) }

    val selectedServerHost: Flow<String?>
        get() = read(SELECTED_SERVER_HOST) { getString(it, null) }

    val socks5Enabled: Flow<Boolean>
        get() = read(SOCKS5_ENABLED) { getBoolean(it, false) }

    val socks5OrientationVpnToSocks5: Flow<Boolean>
        get() = read(SOCKS5_ORIENTATION_VPN_TO_SOCKS5) { getBoolean(it, false) }

    val piholeEnabled: Flow<Boolean>
        get() = read(PIHOLE_ENABLED) { getBoolean(it, false) }

    suspend fun setAccessToken(token: String?) = writeString(ACCESS_TOKEN, token)

    suspend fun setProxy(proxy: String?) = writeString(PROXY, proxy)

    suspend fun setSelectedServerHost(host: String?) = writeString(SELECTED_SERVER_HOST, host)

    suspend fun setPiHoleDns(dns: String?) = writeString(PIHOLE_DNS, dns)

    suspend fun setSocks5Enabled(enabled: Boolean) = writeBoolean(SOCKS5_ENABLED, enabled)

    suspend fun setSocks5OrientationVpnToSocks5(vpnToSocks5: Boolean) =
        writeBoolean(SOCKS5_ORIENTATION_VPN_TO_SOCKS5, vpnToSocks5)

    suspend fun setPiholeEnabled(enabled: Boolean) = writeBoolean(PIHOLE_ENABLED, enabled)

    private fun <T> read(key: String, value: SharedPreferences.(String) -> T): Flow<T> = callbackFlow {
        val preferences = Application.getPreferences()
        // A null key is what the platform reports when the whole file is cleared, so the value is
        // read again then too.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changed ->
            if (changed == key || changed == null) trySend(preferences.value(key))
        }
        // Registering before the first read means a change landing in between is still delivered,
        // and any repeat it causes is dropped by distinctUntilChanged.
        preferences.registerOnSharedPreferenceChangeListener(listener)
        send(preferences.value(key))
        // Keeps the flow open until the collector cancels, then removes the listener. The closure
        // also keeps the listener reachable, which matters because SharedPreferences holds its
        // listeners weakly.
        awaitClose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    private fun writeString(key: String, value: String?) =
        Application.getPreferences().edit { if (value == null) remove(key) else putString(key, value) }

    private fun writeBoolean(key: String, value: Boolean) = Application.getPreferences().edit { putBoolean(key, value) }
}
