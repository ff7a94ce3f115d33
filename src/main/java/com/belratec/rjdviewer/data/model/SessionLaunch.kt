/*
 * Session launch parameters; every field except authToken must be given.
 */
package com.belratec.rjdviewer.data.model

data class SessionLaunch(
    val serverUrl: String,
    val authToken: String = "",
    val sessionId: String,
    val hostName: String,
    val clientId: String
)
