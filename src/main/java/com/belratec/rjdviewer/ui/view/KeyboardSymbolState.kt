/*
 * Keeps the symbols-mode flag with its listeners. Setting symbolsActive directly notifies no one
 * until notifyChanged is called, whereas reset clears the flag and notifies.
 */
package com.belratec.rjdviewer.ui.view

/** Estado do modo símbolos do teclado. */
internal class KeyboardSymbolState {
    var symbolsActive = false

    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }
    fun notifyChanged() { listeners.forEach { it() } }

    fun reset() {
        symbolsActive = false
        notifyChanged()
    }
}
