/*
 * Input record whose every field defaults to empty, zero or false.
 */
package com.belratec.rjdviewer.data.model

data class RemoteInputMessage(
    val t: String = "",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val btn: Int = 0,
    val code: Int = 0,
    val delta: Int = 0,
    val down: Boolean = false
)
