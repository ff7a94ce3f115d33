/*
 * Result holder with a success flag, a token and a display name; error stays null unless it is
 * set.
 */
package com.belratec.rjdviewer.data.model

data class AuthResult(
    val success: Boolean = false,
    val token: String = "",
    val displayName: String = "",
    val error: String? = null
)
