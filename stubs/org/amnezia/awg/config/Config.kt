// Stand-in for the tunnel library's Config (not served by any registry here): a real parser of the
// tunnel config text that throws on any text it can't accept.
package org.amnezia.awg.config

import java.io.BufferedReader
import java.util.Base64

/**
 * Parses tunnel config text into one interface section and any number of peer sections, throwing
 * the nested ParseException, an unchecked IllegalArgumentException, on any line or value it
 * rejects; unlike the library's Config, which exposes the parsed interface and peers and reports
 * bad text with its own checked exceptions, this stub keeps both sections private with no getters.
 */
class Config private constructor(
    private val interfaceSection: Map<String, String>,
    private val peers: List<Map<String, String>>
) {
    companion object {
        private val INTERFACE_KEYS = setOf("privatekey", "address", "dns", "listenport", "mtu",
            "includedapplications", "excludedapplications",
            "jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4")
        private val PEER_KEYS = setOf("publickey", "presharedkey", "allowedips", "endpoint", "persistentkeepalive")
        private val NUMBER_KEYS = setOf("listenport", "mtu", "persistentkeepalive",
            "jc", "jmin", "jmax", "s1", "s2", "h1", "h2", "h3", "h4")
        private val KEY_KEYS = setOf("privatekey", "publickey", "presharedkey")

        @JvmStatic
        fun parse(reader: BufferedReader): Config {
            var iface: MutableMap<String, String>? = null
            val peers = mutableListOf<MutableMap<String, String>>()
            var section: MutableMap<String, String>? = null
            reader.lineSequence().forEachIndexed { index, rawLine ->
                val line = rawLine.substringBefore('#').trim()
                if (line.isEmpty()) return@forEachIndexed
                when (line.lowercase()) {
                    "[interface]" -> {
                        if (iface != null) throw ParseException(index, "second [Interface]")
                        section = mutableMapOf<String, String>().also { iface = it }
                    }
                    "[peer]" -> section = mutableMapOf<String, String>().also { peers.add(it) }
                    else -> {
                        val current = section ?: throw ParseException(index, "line outside a section")
                        val key = line.substringBefore('=', "").trim().lowercase()
                        val value = line.substringAfter('=', "").trim()
                        val allowed = if (current === iface) INTERFACE_KEYS else PEER_KEYS
                        if (key !in allowed) throw ParseException(index, "unknown line '$line'")
                        checkValue(index, key, value)
                        current[key] = value
                    }
                }
            }
            val face = iface ?: throw ParseException(-1, "no [Interface]")
            if ("privatekey" !in face) throw ParseException(-1, "no PrivateKey")
            if (peers.any { "publickey" !in it }) throw ParseException(-1, "a [Peer] without PublicKey")
            if ("includedapplications" in face && "excludedapplications" in face) {
                throw ParseException(-1, "IncludedApplications with ExcludedApplications")
            }
            return Config(face, peers)
        }

        private fun checkValue(index: Int, key: String, value: String) {
            val valid = when (key) {
                in KEY_KEYS -> runCatching { Base64.getDecoder().decode(value).size == 32 }.getOrDefault(false)
                in NUMBER_KEYS -> value.toLongOrNull() != null
                "endpoint" -> Regex("^.+:\\d+$").matches(value)
                else -> true
            }
            if (!valid) throw ParseException(index, "bad value for $key: '$value'")
        }
    }

    class ParseException(line: Int, reason: String) :
        IllegalArgumentException(if (line >= 0) "line ${line + 1}: $reason" else reason)
}
