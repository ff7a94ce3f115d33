/*
 * Saved connection record; id, name, clientId and serverUrl are required, others have defaults.
 */
package com.belratec.rjdviewer.data.model

data class SavedConnection(
    val id: String,
    val name: String,
    val clientId: String,
    val serverUrl: String,
    val username: String = "",
    val lastConnectedAt: Long = 0,
    val storeId: String = StoreProfile.DEFAULT_STORE_ID
)
