/*
 * Forces the app-wide AppCompat night mode on or off, replacing any follow-system setting.
 */
package com.belratec.rjdviewer.util

import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {
    fun applyDarkMode(enabled: Boolean) {
        AppCompatDelegate.setDefaultNightMode(if (enabled) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }
}
