package com.wireguard.android.util

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.wireguard.android.Application
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The settings that survive a restart, kept in the application's preferences store. Each reader
 * emits the stored value and then every change of it; a setter given null removes the value.
 */
object UserKnobs {
    private val ACCESS_TOKEN = stringPreferencesKey("access_token")
    private val PROXY = stringPreferencesKey("proxy")
    private val SELECTED_SERVER_HOST = stringPreferencesKey("selected_server_host")
    private val PIHOLE_DNS = stringPreferencesKey("pihole_dns")
    private val SOCKS5_ENABLED = booleanPreferencesKey("socks5_enabled")
    private val SOCKS5_ORIENTATION_VPN_TO_SOCKS5 = booleanPreferencesKey("socks5_orientation_vpn_to_socks5")
    private val PIHOLE_ENABLED = booleanPreferencesKey("pihole_enabled")

    val accessToken: Flow<String?>
        get() = read(ACCESS_TOKEN)

    val proxy: Flow<String?>
        get() = read(PROXY)

    val selectedServerHost: Flow<String?>
        get() = read(SELECTED_SERVER_HOST)

    val socks5Enabled: Flow<Boolean>
        get() = read(SOCKS5_ENABLED).map { it ?: false }

    val socks5OrientationVpnToSocks5: Flow<Boolean>
        get() = read(SOCKS5_ORIENTATION_VPN_TO_SOCKS5).map { it ?: false }

    val piholeEnabled: Flow<Boolean>
        get() = read(PIHOLE_ENABLED).map { it ?: false }

    suspend fun setAccessToken(token: String?) = write(ACCESS_TOKEN, token)

    suspend fun setProxy(proxy: String?) = write(PROXY, proxy)

    suspend fun setSelectedServerHost(host: String?) = write(SELECTED_SERVER_HOST, host)

    suspend fun setPiHoleDns(dns: String?) = write(PIHOLE_DNS, dns)

    suspend fun setSocks5Enabled(enabled: Boolean) = write(SOCKS5_ENABLED, enabled)

    suspend fun setSocks5OrientationVpnToSocks5(vpnToSocks5: Boolean) =
        write(SOCKS5_ORIENTATION_VPN_TO_SOCKS5, vpnToSocks5)

    suspend fun setPiholeEnabled(enabled: Boolean) = write(PIHOLE_ENABLED, enabled)

    private fun <T> read(key: Preferences.Key<T>): Flow<T?> =
        Application.getPreferencesDataStore().data.map { it[key] }.distinctUntilChanged()

    private suspend fun <T> write(key: Preferences.Key<T>, value: T?) {
        Application.getPreferencesDataStore().edit {
            if (value == null) it.remove(key) else it[key] = value
        }
    }
}
