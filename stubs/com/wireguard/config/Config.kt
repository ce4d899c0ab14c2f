// Stand-in for the tunnel library's Config (the library is not available here): it reads the
// tunnel config text for real, [Interface] and [Peer] sections of "Key = Value" lines.
package com.wireguard.config

import java.io.BufferedReader
import java.io.InputStream

class Config private constructor(
    val interfaceSection: Map<String, String>,
    val peers: List<Map<String, String>>,
) {
    companion object {
        fun parse(stream: InputStream): Config = parse(stream.bufferedReader(Charsets.UTF_8))

        /** Throws IllegalArgumentException that names the line or the part that is wrong. */
        fun parse(reader: BufferedReader): Config {
            var interfaceSection: MutableMap<String, String>? = null
            val peers = mutableListOf<MutableMap<String, String>>()
            var section: MutableMap<String, String>? = null
            reader.lineSequence().forEachIndexed { index, raw ->
                val line = raw.substringBefore('#').trim()
                val current = section
                when {
                    line.isEmpty() -> Unit
                    line.equals("[Interface]", ignoreCase = true) ->
                        section = mutableMapOf<String, String>().also { interfaceSection = it }
                    line.equals("[Peer]", ignoreCase = true) -> section = mutableMapOf<String, String>().also(peers::add)
                    line.startsWith("[") -> throw IllegalArgumentException("Unknown section $line on line ${index + 1}")
                    current == null -> throw IllegalArgumentException("Line ${index + 1} is outside a section")
                    '=' !in line -> throw IllegalArgumentException("Line ${index + 1} is not Key = Value")
                    else -> current[line.substringBefore('=').trim()] = line.substringAfter('=').trim()
                }
            }
            val parsedInterface = interfaceSection ?: throw IllegalArgumentException("No [Interface] section")
            if (parsedInterface["PrivateKey"].isNullOrEmpty()) throw IllegalArgumentException("No PrivateKey in [Interface]")
            return Config(parsedInterface, peers)
        }
    }
}
