/*
 * Request record linking a requester client to a target client, with a default value for every
 * field.
 */
package com.belratec.rjdviewer.data.model

data class ConnectionRequest(
    val requestId: String = "",
    val targetClientId: String = "",
    val requesterClientId: String = "",
    val requesterName: String = ""
)
