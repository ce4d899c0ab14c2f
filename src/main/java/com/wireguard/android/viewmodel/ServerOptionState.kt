/*
 * Holds one server choice with its location, hostname, optional endpoint and load.
 */
package com.wireguard.android.viewmodel

data class ServerOptionState(
    val region: String,
    val city: String,
    val hostname: String,
    val endpoint: String? = null,
    val label: String? = null,
    val loadPercent: Double = 0.0,
)
