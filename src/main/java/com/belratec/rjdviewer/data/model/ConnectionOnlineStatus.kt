/*
 * Four reachability states for a connection; ConnectionListItem uses UNKNOWN as its default.
 */
package com.belratec.rjdviewer.data.model

enum class ConnectionOnlineStatus {
    UNKNOWN,
    CHECKING,
    ONLINE,
    OFFLINE
}
