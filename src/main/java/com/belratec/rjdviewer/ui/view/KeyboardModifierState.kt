/*
 * Keeps five keyboard modifier flags and a list of listeners. Callers set the flags directly and
 * must call notifyChanged themselves, while reset clears every flag and notifies once.
 */
package com.belratec.rjdviewer.ui.view

/** Estado dos modificadores do teclado (Shift, Caps Lock, Ctrl, Alt, Win). */
internal class KeyboardModifierState {
    var shiftActive = false
    var capsLockActive = false
    var ctrlActive = false
    var altActive = false
    var winActive = false

    /**
     * Either Shift or Caps Lock alone gives uppercase, and both on together still gives uppercase.
     */
    val lettersUppercase: Boolean get() = capsLockActive || shiftActive

    private val listeners = mutableListOf<() -> Unit>()

    fun addListener(listener: () -> Unit) { listeners.add(listener) }
    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }
    fun notifyChanged() { listeners.forEach { it() } }

    fun reset() {
        shiftActive = false
        capsLockActive = false
        ctrlActive = false
        altActive = false
        winActive = false
        notifyChanged()
    }
}
