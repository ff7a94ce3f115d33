/*
 * Client details in which every field has a default and only connectedAt may be null.
 */
package com.belratec.rjdviewer.data.model

data class ClientInfo(
    val clientId: String = "",
    val connectionId: String = "",
    val machineName: String = "",
    val connectedAt: String? = null
)
