/*
 * Holds the percent bounds and defaults for keyboard scaling, and turns a clamped percent into a
 * pixel width for the landscape side panels.
 */
package com.belratec.rjdviewer.ui.settings

object LandscapeKeyboardSizing {
    const val MIN_SCALE = 75
    const val MAX_SCALE = 150
    const val SCALE_STEP = 5

    const val DEFAULT_PORTRAIT_SCALE = 80
    /** Padrão ~15% menor que 100%. */
    const val DEFAULT_LANDSCAPE_HEIGHT_SCALE = 85
    const val DEFAULT_SCALE = 100

    fun clampScale(percent: Int): Int = percent.coerceIn(MIN_SCALE, MAX_SCALE)

    /** Largura das laterais na paisagem (~17% da tela com 100%), com mínimo/máximo em dp. */
    fun sideWidthPx(screenWidthPx: Int, density: Float, scalePercent: Int): Int {
        val scale = clampScale(scalePercent) / 100f
        val raw = screenWidthPx * 0.17f * scale
        val minPx = (88f * scale * density).toInt()
        val maxPx = (210f * scale * density).toInt()
        // For example, a 1000 px wide screen at density 2 and 100% gives a raw width of 170 and
        // bounds of 176..420, so 176 is returned.
        return raw.toInt().coerceIn(minPx, maxPx)
    }
}
