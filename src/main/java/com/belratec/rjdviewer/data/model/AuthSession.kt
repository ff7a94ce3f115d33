/*
 * Immutable set of token, display name and username; unlike AuthResult, every field must be
 * supplied.
 */
package com.belratec.rjdviewer.data.model

data class AuthSession(
    val token: String,
    val displayName: String,
    val username: String
)
