/*
 * Holds user preferences; every field has a default, so AppSettings() on its own gives a complete
 * starting configuration.
 */
package com.belratec.rjdviewer.data.model

data class AppSettings(
    val serverUrl: String = DEFAULT_SERVER_URL,
    val darkMode: Boolean = false,
    val savedUsername: String = ""
) {
    companion object {
        const val DEFAULT_SERVER_URL = "https://viewer.example"
    }
}
