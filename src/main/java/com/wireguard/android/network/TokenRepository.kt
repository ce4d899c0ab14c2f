/*
 * Turns an access token into a ready WireGuard config, reports a token's data usage, and lists
 * servers by calling an HTTP JSON backend. The public suspend methods move work onto
 * Dispatchers.IO, run a blocking private fetcher inside runCatching, and pass any failure through
 * toUserFacingBackendError. Every request goes through postJson or getJson, which build the URL
 * from BuildConfig.BACKEND_URL and parse the reply with readJsonBody, so a non-2xx or empty reply
 * becomes an IOException. Token exchange makes two calls in order: verify with a freshly generated
 * public key, then redeem with that same key, while the private key is only written into the
 * returned config.
 */
package com.wireguard.android.network

import android.os.Build
import com.wireguard.android.Application
import com.wireguard.android.BuildConfig
import com.wireguard.crypto.KeyPair
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class TokenRepository {
    companion object {
        private const val DEMO_CONFIG_RELATIVE_PATH = "demo/demo-wg.conf"
        private const val DEFAULT_BACKEND_URL = "http://10.0.2.2:8080"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        private fun loadDemoConfig(): String {
            val externalFile = Application.get().getExternalFilesDir(null)?.resolve(DEMO_CONFIG_RELATIVE_PATH)
            if (externalFile != null && externalFile.exists()) return externalFile.readText()
            throw IllegalStateException("Demo WireGuard config missing. Push one to ${expectedDemoPath()} and re-run the demo build.")
        }

        private fun expectedDemoPath(): String =
            "/sdcard/Android/data/com.wireguard.android.debug/files/demo/demo-wg.conf"
    }

    /**
     * One client serves every call on this instance: 10 s to connect, 15 s each to read and write.
     * A timeout surfaces as SocketTimeoutException and maps to the timeout message.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * A targetServer that is null, empty or whitespace-only becomes null, so verify then sends no
     * target_server field.
     */
    suspend fun exchangeToken(token: String, targetServer: String? = null): Result<TokenExchangeResult> {
        val normalized = token.trim()
        return withContext(Dispatchers.IO) {
            runCatching { exchangeViaBackend(normalized, targetServer?.trim().takeUnless { it.isNullOrEmpty() }) }
                .fold({ Result.success(it) }, { Result.failure(it.toUserFacingBackendError()) })
        }
    }

    suspend fun getTokenStatus(token: String): Result<TokenStatusResult> {
        val normalized = token.trim()
        // Blank tokens fail before any network call, so this failure skips the error mapper.
        if (normalized.isBlank()) return Result.failure(IllegalStateException("Token required"))
        return withContext(Dispatchers.IO) {
            runCatching { fetchTokenStatus(normalized) }
                .fold({ Result.success(it) }, { Result.failure(it.toUserFacingBackendError()) })
        }
    }

    suspend fun getServers(): Result<List<ServerListEntry>> = withContext(Dispatchers.IO) {
        runCatching { fetchServers() }
            .fold({ Result.success(it) }, { Result.failure(it.toUserFacingBackendError()) })
    }

    /**
     * A new key pair is made on every call, so a retry after a failed redeem offers a different
     * public key.
     */
    private fun exchangeViaBackend(token: String, targetServer: String?): TokenExchangeResult {
        val keyPair = KeyPair()
        val clientPrivateKey = keyPair.privateKey.toBase64()
        val clientPublicKey = keyPair.publicKey.toBase64()
        val verifyBody = JSONObject().apply {
            put("token", token)
            put("public_key", clientPublicKey)
            if (!targetServer.isNullOrBlank()) put("target_server", targetServer)
        }
        val verifyResponse = postJson("/api/token/verify", verifyBody)
        // optBoolean gives false when valid is absent, so a missing flag counts as a rejection.
        if (!verifyResponse.optBoolean("valid")) {
            val reason = verifyResponse.optString("reason").ifBlank { "Token rejected by server." }
            throw IllegalStateException(reason)
        }
        val rules = verifyResponse.optJSONObject("rules")
            ?: throw IllegalStateException("Backend response missing enrollment rules.")
        val deviceConfig = rules.optJSONObject("device_config")
            ?: throw IllegalStateException("Token metadata missing device_config payload.")
        // Only the first configs entry is used; an empty array or a first element that is not an
        // object ends the exchange.
        val wgConfig = deviceConfig.optJSONArray("configs")?.firstObject()
            ?: throw IllegalStateException("Backend did not return a WireGuard config.")
        val rawConfig = wgConfig.optString("config").takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("WireGuard config payload is empty.")
        // Normalizing first puts escaped line breaks onto real lines, so the line-based fallback
        // in injectPrivateKey can find PrivateKey lines.
        val preparedConfig = injectPrivateKey(normalizeWireGuardConfig(rawConfig), clientPrivateKey)
        // The generated key must have replaced every template placeholder.
        if (!preparedConfig.contains(clientPrivateKey) ||
            preparedConfig.contains("REPLACE_WITH_PRIVATE_KEY") ||
            preparedConfig.contains("<client-private-key>")
        ) {
            throw IllegalStateException("Failed to apply the generated WireGuard private key.")
        }
        // The config entry's allowed_ips wins; the rules-level value is only the fallback.
        val redeemAllowedIps = wgConfig.optString("allowed_ips").takeIf { it.isNotBlank() }
            ?: rules.optString("allowed_ips").takeIf { it.isNotBlank() }
        if (redeemAllowedIps.isNullOrBlank()) throw IllegalStateException("Allowed IPs missing from backend payload.")

        val redeemBody = JSONObject().apply {
            put("token", token)
            put("public_key", clientPublicKey)
            put("allowed_ips", redeemAllowedIps)
            put("claimed_by", "android-client")
            // When rules has no device_label the device model is sent; a present but blank label
            // omits the field.
            rules.optString("device_label", Build.MODEL).takeIf { it.isNotBlank() }?.let { put("device_label", it) }
            rules.optString("preshared_key").takeIf { it.isNotBlank() }?.let { put("preshared_key", it) }
            // has() is checked so a missing keepalive is left out instead of being sent as 0.
            if (rules.has("persistent_keepalive")) put("persistent_keepalive", rules.optInt("persistent_keepalive"))
        }
        // No fields are read from the redeem reply; readJsonBody still throws on an error status
        // or an empty body, which aborts the exchange.
        postJson("/api/token/redeem", redeemBody)
        return TokenExchangeResult(
            wireGuardConfig = preparedConfig,
            socksEnabled = rules.optNullableBoolean("socks_enabled"),
            socksRouteToVpn = rules.optNullableBoolean("socks_route_to_vpn"),
            vpnRouteToSocks = rules.optNullableBoolean("vpn_route_to_socks"),
            piHoleEnabled = rules.optNullableBoolean("pi_hole_enabled"),
            piHoleDns = rules.optNullableString("pi_hole_dns")
        )
    }

    private fun fetchTokenStatus(token: String): TokenStatusResult {
        val body = JSONObject().put("token", token)
        val response = postJson("/api/token/status", body)
        // Missing or unparsable byte counts become 0, and a blank status becomes "unknown".
        return TokenStatusResult(
            totalBytes = response.optLongCompat("total_bytes"),
            usedBytes = response.optLongCompat("used_bytes"),
            remainingBytes = response.optLongCompat("remaining_bytes"),
            status = response.optString("status").ifBlank { "unknown" },
            expiresAt = response.optNullableString("expires_at")
        )
    }

    private fun fetchServers(): List<ServerListEntry> {
        val payload = getJson("/api/servers")
        // A reply without a servers array yields an empty list; entries that are not objects are
        // skipped.
        val array = payload.optJSONArray("servers") ?: JSONArray()
        return buildList {
            for (idx in 0 until array.length()) {
                val obj = array.optJSONObject(idx) ?: continue
                add(obj.toServerListEntry())
            }
        }
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        val request = Request.Builder()
            .url(buildBackendUrl(path))
            .post(body.toString().toRequestBody(JSON_MEDIA))
            .header("Content-Type", JSON_MEDIA.toString())
            .build()
        // use closes the response once the body has been read, including when readJsonBody throws.
        client.newCall(request).execute().use { return it.readJsonBody() }
    }

    private fun getJson(path: String): JSONObject {
        val request = Request.Builder()
            .url(buildBackendUrl(path))
            .get()
            .build()
        client.newCall(request).execute().use { return it.readJsonBody() }
    }

    private fun buildBackendUrl(path: String): String {
        val base = BuildConfig.BACKEND_URL.trim().ifBlank { DEFAULT_BACKEND_URL }.trimEnd('/')
        return "$base$path"
    }
}

/**
 * Blank region and city come from the label: "Europe - Berlin" with neither field gives region
 * "Europe" and city "Berlin". An endpoint "host:51820" with no hostname gives hostname "host".
 */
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

/**
 * Returns null for an empty array or when element 0 is not an object.
 */
internal fun JSONArray.firstObject(): JSONObject? {
    if (length() == 0) {
        return null
    }

    return optJSONObject(0)
}

/**
 * Takes a non-blank "error" field from a JSON body; if the text is not JSON or has no such field,
 * the whole text is the message; blank text gives null.
 */
private fun String.extractError(): String? {
    if (isBlank()) {
        return null
    }

    val parsed = runCatching { JSONObject(this).optString("error") }.getOrNull()
    if (!parsed.isNullOrBlank()) {
        return parsed
    }

    return this
}

/**
 * A missing key or a JSON null gives null, so callers can tell "unset" from false.
 */
internal fun JSONObject.optNullableBoolean(key: String): Boolean? {
    return if (!has(key) || isNull(key)) null else optBoolean(key)
}

/**
 * A missing key or a whitespace-only value gives null; otherwise the value is trimmed.
 */
internal fun JSONObject.optNullableString(key: String): String? {
    return optString(key).trim().ifEmpty { null }
}

/**
 * A number is truncated (3.9 gives 3), a numeric string is parsed ("42" gives 42), and anything
 * else gives 0.
 */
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
 * The escaped CRLF is replaced before the bare escaped "\n", so it becomes one LF and no stray
 * "\r" text is left.
 */
fun normalizeWireGuardConfig(config: String): String {
    // Turn escaped line breaks into real ones and unify CRLF to LF.
    return config
        .replace("\\r\\n", "\n")
        .replace("\\n", "\n")
        .replace("\r\n", "\n")
}

/**
 * Tries three strategies in order: replace an exact placeholder line, else overwrite every line
 * starting with PrivateKey, else insert a new key line.
 */
fun injectPrivateKey(config: String, privateKey: String): String {
    val placeholderReplaced = config
        .replace("PrivateKey = REPLACE_WITH_PRIVATE_KEY", "PrivateKey = $privateKey")
        .replace("PrivateKey = <client-private-key>", "PrivateKey = $privateKey")

    // Any change means an exact placeholder matched, so the other strategies are skipped.
    if (placeholderReplaced != config) {
        return placeholderReplaced
    }

    // Every PrivateKey line is rewritten, including one that already holds a real key or a
    // placeholder spaced differently.
    val lines = config.lines().map { line ->
        if (line.trimStart().startsWith("PrivateKey")) {
            "PrivateKey = $privateKey"
        } else {
            line
        }
    }

    // If any line was rewritten, that result is returned joined with LF.
    if (lines.any { it.trimStart().startsWith("PrivateKey") }) {
        return lines.joinToString("\n")
    }

    // No PrivateKey line at all: add one below [Interface], creating the section if needed.
    val output = mutableListOf<String>()
    var inserted = false
    lines.forEach { line ->
        output.add(line)
        // Only the first [Interface] header gets the key line.
        if (!inserted && line.trim() == "[Interface]") {
            output.add("PrivateKey = $privateKey")
            inserted = true
        }
    }

    // With no [Interface] section, the header and the key become the first two lines of the
    // config.
    if (!inserted) {
        output.add(0, "[Interface]")
        output.add(1, "PrivateKey = $privateKey")
    }

    return output.joinToString("\n")
}

/**
 * Walks the whole cause chain, so an IOException wrapping UnknownHostException still gets the DNS
 * message. The checks run DNS, then timeout, then connect, and the first match wins; the original
 * stays attached as the cause. Any other error is returned unchanged.
 */
fun Throwable.toUserFacingBackendError(): Throwable {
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

    // limit = 2 splits at the first " - " only: "A - B - C" gives ("A", "B - C"), and a label
    // without the separator gives (label, "").
    val pieces = safeLabel.split(" - ", limit = 2)
    return if (pieces.size == 2) {
        pieces[0].trim() to pieces[1].trim()
    } else {
        safeLabel to ""
    }
}

fun Response.readJsonBody(): JSONObject {
    // The body is read before the status check so an error reply can supply its own message.
    val payload = body?.string().orEmpty()
    if (!isSuccessful) {
        val message = payload.extractError() ?: "HTTP $code"
        throw IOException("Backend error: $message")
    }

    if (payload.isBlank()) {
        throw IOException("Backend $code: empty body")
    }

    // A non-JSON success body makes this constructor throw a JSONException, which the callers'
    // runCatching turns into a failure.
    return JSONObject(payload)
}
