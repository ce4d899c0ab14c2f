/*
 * A closed set of states for one connection attempt; only Error carries data, which is the text to
 * show.
 */
package com.wireguard.android.viewmodel

sealed class ConnectionStatus {
    data object Idle : ConnectionStatus()
    data object Connecting : ConnectionStatus()
    data object Connected : ConnectionStatus()
    data class Error(val message: String) : ConnectionStatus()
}
