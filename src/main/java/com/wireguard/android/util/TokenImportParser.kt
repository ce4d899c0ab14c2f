/*
 * Pulls a token string out of pasted or imported text. extract tries three strategies in order: a
 * JSON object or array, then the first line shaped like "token: ...", then a scan for runs of 20
 * to 128 word characters or hyphens, keeping the longest. Each path filters candidates through
 * isLikelyToken. That check strips quotes and ignores hyphens or whitespace when judging length
 * and characters.
 */
package com.wireguard.android.util

import org.json.JSONArray
import org.json.JSONObject

object TokenImportParser {
    private val tokenFieldNames = setOf("token", "access_token", "raw", "raw_token", "code", "value")
    private val tokenPattern = Regex("[A-Za-z0-9_][A-Za-z0-9_-]{19,127}")
    private val assignmentPattern = Regex(
        "(?:^|\\n)\\s*(?:token|access_token|raw_token|code|value)\\s*[:=]\\s*([^\\n\\r]+)",
        setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE),
    )

    fun extract(contents: String): String? {
        val trimmed = contents.trim()
        if (trimmed.isEmpty()) return null
        // When several scanned candidates share the largest normalized length, the one that
        // appears first in the text wins.
        return parseJson(trimmed) ?: parseAssignment(trimmed) ?: tokenPattern.findAll(trimmed)
            .map { trimQuotes(it.value) }
            .filter(::isLikelyToken)
            .maxByOrNull { normalizedToken(it).length }
    }

    /**
     * Malformed JSON throws inside runCatching and becomes null, so extract moves on to the other
     * strategies.
     */
    private fun parseJson(contents: String): String? = runCatching {
        when {
            contents.startsWith("{") -> findTokenInJson(JSONObject(contents))
            contents.startsWith("[") -> findTokenInJson(JSONArray(contents))
            else -> null
        }
    }.getOrNull()

    /**
     * Only the first matching line is checked; if its value fails isLikelyToken, this returns null
     * rather than trying a later line.
     */
    private fun parseAssignment(contents: String): String? = assignmentPattern.find(contents)
        ?.groupValues
        ?.getOrNull(1)
        ?.let(::trimQuotes)
        ?.takeIf(::isLikelyToken)

    private fun findTokenInJson(value: Any?): String? {
        if (value == null || value == JSONObject.NULL) return null
        return when (value) {
            is String -> trimQuotes(value).takeIf(::isLikelyToken)
            is JSONArray -> (0 until value.length()).firstNotNullOfOrNull { index ->
                findTokenInJson(value.opt(index))
            }
            is JSONObject -> {
                val keys = value.keys().asSequence().toList()
                // Known token field names are searched first, then every other key.
                keys.firstNotNullOfOrNull { key ->
                    if (key.lowercase() in tokenFieldNames) findTokenInJson(value.opt(key)) else null
                } ?: keys.firstNotNullOfOrNull { key -> findTokenInJson(value.opt(key)) }
            }
            else -> null
        }
    }

    private fun trimQuotes(text: String) = text.trim().replace("^['\"]|['\"]$".toRegex(), "")

    /**
     * For example, "ab-cd ef" becomes "abcdef"; this form is only used for checks, and the
     * returned token keeps its hyphens.
     */
    private fun normalizedToken(text: String) = trimQuotes(text).replace("[\\s-]+".toRegex(), "")

    private fun isLikelyToken(text: String): Boolean {
        val normalized = normalizedToken(text)
        return normalized.length >= 20 && normalized.all { it.isLetterOrDigit() || it == '_' }
    }
}
