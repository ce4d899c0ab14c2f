/*
 * Parses config text into a Config, rethrowing failures as IllegalStateException with the cause
 * kept.
 */
package com.wireguard.android.viewmodel

import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.io.IOException

private fun TokenViewModel.parseConfig(configText: String): Config =
    try {
        Config.parse(ByteArrayInputStream(configText.trim().toByteArray(Charsets.UTF_8)))
    } catch (e: IOException) {
        // Caught before the Exception clause, which would otherwise also match it.
        throw IllegalStateException("Invalid WireGuard config (IO)", e)
    } catch (e: Exception) {
        throw IllegalStateException("Invalid WireGuard config (parse)", e)
    }
