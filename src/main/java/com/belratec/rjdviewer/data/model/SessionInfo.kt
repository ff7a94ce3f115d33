/*
 * Session id plus client ids and names for host and supporter.
 */
package com.belratec.rjdviewer.data.model

data class SessionInfo(
    val sessionId: String = "",
    val hostClientId: String = "",
    val supporterClientId: String = "",
    val hostName: String = "",
    val supporterName: String = ""
)
