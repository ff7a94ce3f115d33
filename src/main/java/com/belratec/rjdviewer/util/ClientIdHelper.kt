/*
 * Formats nine-digit client IDs as three dash-separated groups; formatDisplay hands back other
 * input unchanged, while normalize throws on it.
 */
package com.belratec.rjdviewer.util

object ClientIdHelper {
    fun formatDisplay(clientId: String): String {
        val digits = clientId.filter(Char::isDigit)
        // Non-digits are dropped first, so "12.345.6789" still yields 123-456-789.
        if (digits.length != 9) return clientId
        return "${digits.substring(0, 3)}-${digits.substring(3, 6)}-${digits.substring(6, 9)}"
    }

    fun normalize(input: String): String {
        val digits = input.filter(Char::isDigit)
        return if (digits.length == 9) formatDisplay(digits) else throw IllegalArgumentException("ID deve conter 9 dígitos.")
    }
}
