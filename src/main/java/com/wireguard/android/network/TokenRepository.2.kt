package com.wireguard.android.network

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.toServerListEntry(): ServerListEntry {
    val label = optNullableString("label")
    val parsedLabel = parseLabel(label)
    // Fall back to the host part of the endpoint when no hostname is given.
    val hostname = optString("hostname").trim().ifEmpty {
        optString("endpoint").substringBefore(':').trim()
    }

    return ServerListEntry(
        region = optNullableString("region").orEmpty().ifEmpty { parsedLabel.first },
        city = optNullableString("city").orEmpty().ifEmpty { parsedLabel.second },
        hostname = hostname,
        endpoint = optNullableString("endpoint"),
        publicKey = optNullableString("public_key"),
        label = label,
        loadPercent = optDoubleCompat("load_percent"),
    )
}

internal fun JSONArray.firstObject(): JSONObject? {
    if (length() == 0) {
        return null
    }

    return optJSONObject(0)
}

private fun String.extractError(): String? {
    if (isBlank()) {
        return null
    }

    // A body that is not a JSON object makes the constructor throw, so the raw text is returned
    // instead.
    val parsed = runCatching { JSONObject(this).optString("error") }.getOrNull()
    if (!parsed.isNullOrBlank()) {
        return parsed
    }

    return this
}

internal fun JSONObject.optNullableBoolean(key: String): Boolean? {
    return if (!has(key) || isNull(key)) null else optBoolean(key)
}

internal fun JSONObject.optNullableString(key: String): String? {
    return optString(key).trim().ifEmpty { null }
}

internal fun JSONObject.optLongCompat(key: String): Long {
    if (!has(key) || isNull(key)) {
        return 0L
    }

    return when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: 0L
        else -> 0L
    }
}

private fun JSONObject.optDoubleCompat(key: String): Double {
    if (!has(key) || isNull(key)) {
        return 0.0
    }

    return when (val value = opt(key)) {
        is Number -> value.toDouble()
        is String -> value.trim().toDoubleOrNull() ?: 0.0
        else -> 0.0
    }
}

/**
 * The escaped "\\r\\n" must be replaced before "\\n"; in the reverse order it would leave a
 * literal backslash-r before each new line break.
 */
fun normalizeWireGuardConfig(config: String): String {
    // Turn escaped line breaks into real ones and unify CRLF to LF.
    return config
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\r\n", "\n")
}

fun injectPrivateKey(config: String, privateKey: String): String {
    val placeholderReplaced = config
        .replace("PrivateKey = REPLACE_WITH_PRIVATE_KEY", "PrivateKey = $privateKey")
        .replace("PrivateKey = <client-private-key>", "PrivateKey = $privateKey")

    // A known placeholder takes priority. Only when neither placeholder is present is every line
    // starting with PrivateKey overwritten, in any section.
    if (placeholderReplaced != config) {
        return placeholderReplaced
    }

    val lines = config.lines().map { line ->
        if (line.trimStart().startsWith("PrivateKey")) {
            "PrivateKey = $privateKey"
        } else {
            line
        }
    }

    if (lines.any { it.trimStart().startsWith("PrivateKey") }) {
        // Lines are rejoined with LF, so CRLF input comes back with LF endings.
        return lines.joinToString("\n")
    }

    // No PrivateKey line at all: add one below [Interface], creating the section if needed.
    val output = mutableListOf<String>()
    var inserted = false
    lines.forEach { line ->
        output.add(line)
        // Only the first [Interface] section gets the key.
        if (!inserted && line.trim() == "[Interface]") {
            output.add("PrivateKey = $privateKey")
            inserted = true
        }
    }

    if (!inserted) {
        // With no [Interface] section, both lines go at the very top of the config.
        output.add(0, "[Interface]")
        output.add(1, "PrivateKey = $privateKey")
    }

    return output.joinToString("\n")
}

fun Throwable.toUserFacingBackendError(): Throwable {
    // The whole cause chain is searched, and DNS failure wins over timeout, which wins over
    // refused connection. The original is kept as the cause.
    val causes = generateSequence(this) { it.cause }.toList()

    causes.filterIsInstance<UnknownHostException>().firstOrNull()?.let {
        return IllegalStateException(
            "Unable to resolve the VaderVPN backend. Check internet or DNS on this device.",
            this,
        )
    }
    causes.filterIsInstance<SocketTimeoutException>().firstOrNull()?.let {
        return IllegalStateException(
            "Timed out reaching the VaderVPN backend. Check connectivity and try again.",
            this,
        )
    }
    causes.filterIsInstance<ConnectException>().firstOrNull()?.let {
        return IllegalStateException(
            "Unable to reach the VaderVPN backend. Check connectivity and try again.",
            this,
        )
    }

    return this
}

private fun parseLabel(label: String?): Pair<String, String> {
    val safeLabel = label?.trim().orEmpty()
    if (safeLabel.isBlank()) {
        return "" to ""
    }

    // The limit keeps later dashes in the second part: "EU - Frankfurt - 2" gives ("EU",
    // "Frankfurt - 2").
    val pieces = safeLabel.split(" - ", limit = 2)
    return if (pieces.size == 2) {
        pieces[0].trim() to pieces[1].trim()
    } else {
        safeLabel to ""
    }
}

fun Response.readJsonBody(): JSONObject {
    // The body is read before the status check so an error response can still supply its message.
    val payload = body?.string().orEmpty()
    if (!isSuccessful) {
        val message = payload.extractError() ?: "HTTP $code"
        throw IOException("Backend error: $message")
    }

    if (payload.isBlank()) {
        throw IOException("Backend $code: empty body")
    }

    return JSONObject(payload)
}
