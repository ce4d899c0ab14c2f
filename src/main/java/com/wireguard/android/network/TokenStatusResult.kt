/*
 * Immutable data class holding byte counts, a status string and an optional expiry.
 */
package com.wireguard.android.network

data class TokenStatusResult(
    val totalBytes: Long,
    val usedBytes: Long,
    val remainingBytes: Long,
    val status: String,
    val expiresAt: String? = null,
)
