/*
 * Pairs a SavedConnection with its online status, which defaults to UNKNOWN when none is given.
 */
package com.belratec.rjdviewer.data.model

data class ConnectionListItem(
    val connection: SavedConnection,
    val onlineStatus: ConnectionOnlineStatus = ConnectionOnlineStatus.UNKNOWN
)
