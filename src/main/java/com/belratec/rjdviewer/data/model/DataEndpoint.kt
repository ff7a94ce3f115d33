/*
 * Carries a session id with host and relay addresses and ports.
 */
package com.belratec.rjdviewer.data.model

data class DataEndpoint(
    val sessionId: String = "",
    val hostAddress: String = "",
    val port: Int = 0,
    val relayAddress: String = "",
    val relayPort: Int = 5143
)
