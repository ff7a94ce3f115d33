/*
 * Named store profile whose id, like SavedConnection.storeId, defaults to DEFAULT_STORE_ID.
 */
package com.belratec.rjdviewer.data.model

data class StoreProfile(
    val id: String = DEFAULT_STORE_ID,
    val name: String = "Geral",
    val createdAt: Long = 0
) {
    companion object {
        const val DEFAULT_STORE_ID = "default"
    }
}
