/*
 * Exercises the virtual keyboard view on its own by tapping keys found through their content
 * descriptions. Every listener call is logged as text: characters as 'x', named keys as a code
 * with ↓ and then ↑, and modifier or shifted presses as one combo of codes joined by "+". A
 * context wrapper supplies an AudioManager that logs effect types, so the tests compare the call
 * log and the sound log.
 */
package com.belratec.rjdviewer.ui.view

import android.content.ContextWrapper
import android.media.AudioManager
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.belratec.rjdviewer.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VirtualKeyboardViewTest {
    private val calls = mutableListOf<String>()
    private val sounds = mutableListOf<Int>()

    /** Robolectric's ShadowAudioManager records no sound effects, so the keyboard gets a recording one. */
    private val context = object : ContextWrapper(TestSupport.app) {
        val audio = object : AudioManager(TestSupport.app) {
            override fun playSoundEffect(effectType: Int) {
                sounds += effectType
            }
        }

        // Only the audio service is replaced; every other service still comes from the app.
        override fun getSystemService(name: String): Any? =
            if (name == AUDIO_SERVICE) audio else super.getSystemService(name)
    }

    private val keyboard = VirtualKeyboardView(context).apply {
        setKeyListener(object : VirtualKeyboardView.KeyListener {
            override fun onKeyScanCode(scanCode: Int, down: Boolean) {
                calls += "$scanCode" + if (down) "↓" else "↑"
            }

            override fun onKeyChar(c: Char) {
                calls += "'$c'"
            }

            override fun onKeyCombo(vararg scanCodes: Int) {
                calls += scanCodes.joinToString("+")
            }
        })
    }

    /**
     * The walk includes the root itself and every descendant, depth first. tap uses single, so a
     * label that is missing or appears twice fails the test.
     */
    private fun View.keys(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.keys() } ?: emptySequence())

    private fun tap(vararg labels: String) = labels.forEach { label ->
        keyboard.keys().single { it.contentDescription?.toString() == label }.performClick()
    }

    @Test
    fun keysSendTheirCodes() {
        tap("q", "7", "espaço", "Esc", "Tab", "Enter", "⌫", "Del", "←", "↑", "↓", "→", "Fn")
        tap(*Array(12) { "F${it + 1}" })
        // These are the codes for Esc through → in the order tapped; Fn adds no entry. F1 to F12
        // map to 112..123, and each code is expected as a down followed by an up.
        val pressed = listOf(27, 9, 269, 8, 302, 293, 294, 296, 295) + (112..123)
        assertEquals(listOf("'q'", "'7'", "' '") + pressed.flatMap { listOf("$it↓", "$it↑") }, calls)
        assertEquals(emptyList<Int>(), sounds) // sound is off by default

        keyboard.setSoundEnabled(true)
        tap("q", "espaço", "Enter", "⌫")
        val fx = listOf(AudioManager.FX_KEYPRESS_STANDARD, AudioManager.FX_KEYPRESS_SPACEBAR,
            AudioManager.FX_KEYPRESS_RETURN, AudioManager.FX_KEYPRESS_DELETE)
        assertEquals(fx, sounds)
    }

    @Test
    fun modifiersAndSymbolsBecomeCombos() {
        // Shift, Ctrl, Alt and Win last one key and come first, in that order; Caps Lock stays.
        tap("Shift", "A", "a", "Alt", "Win", "Tab", "Shift", "Enter")
        tap("Caps", "A", "B", "Ctrl", "C", "Caps", "c")
        // Symbols: shifted ones go as Shift plus their base key.
        tap("?123", "!", "-", "(", "ABC", "q")
        // Trace: Shift then A gives 160+65, and the next "a" is plain again. Alt, Win and Tab give
        // 164+347+9. With Caps on, A and B each get 160, but Ctrl with C gives 162+67 without
        // Shift. Caps off again makes c a character. The symbols "!" and "(" become Shift with the
        // 1 and 9 keys, while "-" stays a character.
        val expected = listOf("160+65", "'a'", "164+347+9", "160+269", "160+65", "160+66", "162+67", "'c'",
            "160+49", "'-'", "160+57", "'q'")
        assertEquals(expected, calls)
    }
}
