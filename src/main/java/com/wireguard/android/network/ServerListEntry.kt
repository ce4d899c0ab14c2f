/*
 * Server record needing region, city and hostname; endpoint, key and label may be null, and load
 * defaults to 0.0.
 */
package com.wireguard.android.network

data class ServerListEntry(
    val region: String,
    val city: String,
    val hostname: String,
    val endpoint: String? = null,
    val publicKey: String? = null,
    val label: String? = null,
    val loadPercent: Double = 0.0
)
