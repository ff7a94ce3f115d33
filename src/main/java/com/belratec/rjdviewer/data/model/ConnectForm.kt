/*
 * Connection form input where serverUrl and clientId are required, while storeId falls back to
 * StoreProfile.DEFAULT_STORE_ID.
 */
package com.belratec.rjdviewer.data.model

data class ConnectForm(
    val serverUrl: String,
    val clientId: String,
    val name: String = "",
    val storeId: String = StoreProfile.DEFAULT_STORE_ID
)
