package com.belratec.rjdviewer.util

object ServerUrlHelper {
    fun normalize(input: String): String {
        val trimmed = input.trim().trimEnd('/')
        val withScheme = if (trimmed.startsWith("http://", true) || trimmed.startsWith("https://", true)) trimmed else "https://$trimmed"
        return if (withScheme.endsWith("/hubs/session", true)) withScheme else "$withScheme/hubs/session"
    }

    fun baseUrl(input: String): String {
        val normalized = normalize(input)
        // normalize always appends the hub path, so this branch always strips it, leaving scheme
        // and host; the path is matched in any case, so it is cut by its length.
        return if (normalized.endsWith("/hubs/session", true)) normalized.dropLast("/hubs/session".length) else normalized
    }

    fun toWebSocketMediaUrl(input: String): String {
        val base = baseUrl(input)
        val socketBase = when {
            // Both secure and plain schemes are swapped by cutting their fixed prefix lengths,
            // eight and seven characters.
            base.startsWith("https://", true) -> "wss://" + base.substring(8)
            base.startsWith("http://", true) -> "ws://" + base.substring(7)
            else -> "wss://$base"
        }
        return "$socketBase/ws/media"
    }
}
