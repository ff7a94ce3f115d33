/*
 * On-screen keyboard of the remote session. The keys are built in code as rows of text views inside
 * this vertical LinearLayout; the keyboardSide attribute picks the full portrait keyboard or the
 * left or right half of the split landscape keyboard. Every tap ends up in KeyListener as a
 * character, a press-and-release of a key code, or a single combination that carries the active
 * modifiers. Modifier flags (Shift, Caps Lock, Ctrl, Alt, Win) and the symbols mode live in state
 * objects shared by all keyboards of the screen, so a toggle on one half shows on the other.
 */
package com.belratec.rjdviewer.ui.view

import android.content.Context
import android.media.AudioManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.content.withStyledAttributes
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.input.WinKeyCodes
import com.belratec.rjdviewer.ui.settings.LandscapeKeyboardSizing
import kotlin.reflect.KMutableProperty1

/**
 * Teclado virtual da sessão (completo, metade esquerda ou metade direita).
 *
 * Each key view carries a stable tag (the character for character keys, e.g. "a" or "!", and an
 * English name such as "Shift", "Enter" or "F5" for the others) and uses its current label as
 * contentDescription. The label of a letter follows the Shift/Caps state, the tag does not.
 */
class VirtualKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    /** Receives what the keys produce; every code is a WinKeyCodes value. */
    interface KeyListener {
        /** A key without modifiers: called with down = true, then with down = false. */
        fun onKeyScanCode(scanCode: Int, down: Boolean)

        /** A character typed without any modifier, e.g. 'a', '7', '-' or ' '. */
        fun onKeyChar(c: Char)

        /** Modifiers first (Ctrl, Alt, Shift, Win), the key last; the receiver presses and releases them. */
        fun onKeyCombo(vararg scanCodes: Int)
    }

    /** Order matches the keyboardSide enum of the styleable: full=0, left=1, right=2. */
    private enum class Side { FULL, LEFT, RIGHT }

    private enum class Style(@DrawableRes val background: Int) {
        LETTER(R.drawable.keyboard_key_letter),
        SPECIAL(R.drawable.keyboard_key_special),
        UTILITY(R.drawable.keyboard_utility_chip),
    }

    /**
     * Label and active state are read again on every refresh, so a modifier change only updates
     * the existing views instead of rebuilding them. A null [active] marks a key with no active look.
     */
    private class KeySpec(
        val tag: String,
        val style: Style,
        val weight: Float,
        val label: () -> String,
        val active: (() -> Boolean)? = null,
        val onTap: () -> Unit,
    )

    /**
     * Compact rows hold utility chips sized to their text and scroll sideways when they do not fit;
     * fill rows stretch their keys over the whole width.
     */
    private class Row(val keys: List<KeySpec>, val compact: Boolean = false, val fill: Boolean = false)

    private var side = Side.FULL
    private var listener: KeyListener? = null
    private var soundEnabled = false
    private var scalePercent: Int
    /** Per keyboard, not shared: only the full keyboard and the right half have the Fn toggle. */
    private var functionKeysVisible = false

    /** Private instances until the activity hands in the shared ones. */
    private var modifiers = KeyboardModifierState()
    private var symbols = KeyboardSymbolState()

    /** False only between onDetachedFromWindow and the next onAttachedToWindow. */
    private var listening = true
    private val onModifiersChanged: () -> Unit = { refreshKeys() }
    private val onSymbolsChanged: () -> Unit = { rebuild() }

    private val boundKeys = mutableListOf<Pair<AppCompatTextView, KeySpec>>()
    private val audioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager }

    private val split: Boolean get() = side != Side.FULL

    init {
        orientation = VERTICAL
        context.withStyledAttributes(attrs, R.styleable.VirtualKeyboardView, defStyleAttr, 0) {
            val index = getInt(R.styleable.VirtualKeyboardView_keyboardSide, 0)
            side = Side.entries.getOrElse(index) { Side.FULL }
        }
        scalePercent = if (split) {
            LandscapeKeyboardSizing.DEFAULT_LANDSCAPE_HEIGHT_SCALE
        } else {
            LandscapeKeyboardSizing.DEFAULT_SCALE
        }
        background = ContextCompat.getDrawable(context, R.drawable.keyboard_panel_background)
        val padding = dimen(R.dimen.keyboard_padding, R.dimen.keyboard_padding_split).toInt()
        setPadding(padding, padding, padding, padding)
        modifiers.addListener(onModifiersChanged)
        symbols.addListener(onSymbolsChanged)
        rebuild()
    }

    fun setKeyListener(listener: KeyListener?) {
        this.listener = listener
    }

    /** Off by default. When on, every tap plays the system key-press sound. */
    fun setSoundEnabled(enabled: Boolean) {
        soundEnabled = enabled
    }

    /**
     * Scales key heights and text sizes by the percentage, clamped to 75..150, and rebuilds the
     * keys. Side keyboards start at the landscape default (85%) and the full one at 100%.
     */
    fun applyPortraitScale(percent: Int) {
        scalePercent = LandscapeKeyboardSizing.clampScale(percent)
        rebuild()
    }

    /** Shared with the other keyboards: a toggle here refreshes the modifier keys of all of them. */
    internal fun setModifierState(state: KeyboardModifierState) {
        if (state === modifiers) return
        if (listening) modifiers.removeListener(onModifiersChanged)
        modifiers = state
        if (listening) state.addListener(onModifiersChanged)
        refreshKeys()
    }

    /** Shared with the other keyboards: the "?123"/"ABC" key switches the character rows of all. */
    internal fun setSymbolState(state: KeyboardSymbolState) {
        if (state === symbols) return
        if (listening) symbols.removeListener(onSymbolsChanged)
        symbols = state
        if (listening) state.addListener(onSymbolsChanged)
        rebuild()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (listening) return
        modifiers.addListener(onModifiersChanged)
        symbols.addListener(onSymbolsChanged)
        listening = true
        // The shared state may have changed while this view was detached and not listening.
        rebuild()
    }

    override fun onDetachedFromWindow() {
        // The shared states outlive this view; leaving the listeners there would leak it.
        modifiers.removeListener(onModifiersChanged)
        symbols.removeListener(onSymbolsChanged)
        listening = false
        super.onDetachedFromWindow()
    }

    /**
     * The halves take their width from LandscapeKeyboardSizing (~17% of the screen), which wins over
     * the fixed layout_width in XML; only an AT_MOST limit caps it. The full keyboard is measured
     * normally.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!split) return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val metrics = resources.displayMetrics
        var width = LandscapeKeyboardSizing.sideWidthPx(
            metrics.widthPixels, metrics.density, LandscapeKeyboardSizing.DEFAULT_SCALE,
        )
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            width = width.coerceAtMost(MeasureSpec.getSize(widthMeasureSpec))
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec)
    }

    // ---- Layout ----

    private fun buildRows(): List<Row> {
        val chars = if (symbols.symbolsActive) SYMBOL_ROWS else LETTER_ROWS
        // Each row string holds both halves separated by a space: "qwert yuiop".
        fun charKeys(row: String): List<KeySpec> = when (side) {
            Side.FULL -> row.replace(" ", "")
            Side.LEFT -> row.substringBefore(' ')
            Side.RIGHT -> row.substringAfter(' ')
        }.map(::charKey)

        val arrows = listOf(
            codeKey("Left", "←", WinKeyCodes.LEFT),
            codeKey("Up", "↑", WinKeyCodes.UP),
            codeKey("Down", "↓", WinKeyCodes.DOWN),
            codeKey("Right", "→", WinKeyCodes.RIGHT),
        )
        val escTab = listOf(codeKey("Esc", "Esc", WinKeyCodes.ESC), codeKey("Tab", "Tab", WinKeyCodes.TAB))
        val delFn = listOf(codeKey("Del", "Del", WinKeyCodes.DELETE), functionToggleKey())
        return when (side) {
            Side.FULL -> listOfNotNull(
                Row(escTab + ctrlAltDelKey() + arrows + delFn, compact = true),
                functionRow(1..12),
                Row(charKeys(DIGITS)),
                Row(charKeys(chars[0])),
                Row(listOf(modifierKey("Caps", KeyboardModifierState::capsLockActive, 1.5f)) + charKeys(chars[1])),
                Row(
                    listOf(modifierKey("Shift", KeyboardModifierState::shiftActive, 1.5f)) +
                        charKeys(chars[2]) + backspaceKey(1.5f),
                ),
                Row(modifierRow(1.2f) + symbolsKey(1.4f) + spaceKey(3.5f) + enterKey(1.5f), fill = true),
            )
            // Metade esquerda: modificadores; a direita fica com setas, Fn, Backspace e Enter.
            Side.LEFT -> listOf(
                Row(escTab + ctrlAltDelKey(), compact = true),
                Row(charKeys(DIGITS)),
                Row(charKeys(chars[0])),
                Row(listOf(modifierKey("Caps", KeyboardModifierState::capsLockActive, 1.5f)) + charKeys(chars[1])),
                Row(listOf(modifierKey("Shift", KeyboardModifierState::shiftActive, 1.5f)) + charKeys(chars[2])),
                Row(modifierRow(1f) + symbolsKey(1.4f), fill = true),
            )
            Side.RIGHT -> listOfNotNull(
                Row(arrows + delFn, compact = true),
                functionRow(1..6),
                functionRow(7..12),
                Row(charKeys(DIGITS)),
                Row(charKeys(chars[0])),
                Row(charKeys(chars[1])),
                Row(charKeys(chars[2]) + backspaceKey(1.5f)),
                Row(listOf(spaceKey(3f), enterKey(2f)), fill = true),
            )
        }
    }

    /**
     * Recreates every key view. Character rows share one unit width (the widest of them), so keys
     * line up across rows and shorter rows are centred; fill rows span the full width.
     */
    private fun rebuild() {
        removeAllViews()
        boundKeys.clear()
        val rows = buildRows()
        val units = rows.filterNot { it.fill || it.compact }.maxOfOrNull { it.totalWeight() } ?: 1f
        val rowSpacing = dimen(R.dimen.keyboard_row_spacing, R.dimen.keyboard_row_spacing_split).toInt()
        rows.forEachIndexed { index, row ->
            val rowView = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_HORIZONTAL
                if (!row.compact) weightSum = if (row.fill) row.totalWeight() else units
            }
            row.keys.forEach { rowView.addView(createKey(it, row.compact)) }
            val view = if (!row.compact) rowView else HorizontalScrollView(context).apply {
                isHorizontalScrollBarEnabled = false
                addView(rowView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            }
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                if (index > 0) topMargin = rowSpacing
            })
        }
        refreshKeys()
    }

    private fun createKey(spec: KeySpec, compact: Boolean): AppCompatTextView {
        val scale = scalePercent / 100f
        val height = if (compact) {
            dimen(R.dimen.keyboard_key_height_compact, R.dimen.keyboard_key_height_compact_split)
        } else {
            dimen(R.dimen.keyboard_key_height, R.dimen.keyboard_key_height_split)
        }
        val textSize = when (spec.style) {
            Style.LETTER -> dimen(R.dimen.keyboard_text_size, R.dimen.keyboard_text_size_split)
            Style.SPECIAL -> resources.getDimension(R.dimen.keyboard_text_size_special)
            Style.UTILITY -> resources.getDimension(R.dimen.keyboard_text_size_compact)
        }
        val margin = dimen(R.dimen.keyboard_key_margin, R.dimen.keyboard_key_margin_split).toInt()
        return AppCompatTextView(context).apply {
            tag = spec.tag
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            isClickable = true
            // The click comes from playClick, not from View.performClick.
            isSoundEffectsEnabled = false
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * scale)
            val textColor = if (spec.style == Style.UTILITY) R.color.keyboard_text_secondary else R.color.keyboard_text
            setTextColor(ContextCompat.getColor(context, textColor))
            if (compact) {
                val h = dimen(R.dimen.keyboard_utility_padding_h, R.dimen.keyboard_utility_padding_h_split).toInt()
                val v = dimen(R.dimen.keyboard_utility_padding_v, R.dimen.keyboard_utility_padding_v_split).toInt()
                setPadding(h, v, h, v)
            }
            background = ContextCompat.getDrawable(context, spec.style.background)
            setOnClickListener {
                playClick(spec.tag)
                spec.onTap()
            }
            // Chips are as wide as their text plus padding; other keys share the row by weight.
            layoutParams = if (compact) {
                LayoutParams(LayoutParams.WRAP_CONTENT, (height * scale).toInt())
            } else {
                LayoutParams(0, (height * scale).toInt(), spec.weight)
            }.apply {
                marginStart = margin
                marginEnd = margin
            }
        }.also { boundKeys += it to spec }
    }

    /** Updates labels (upper/lower case) and the active look of modifier keys in place. */
    private fun refreshKeys() {
        for ((view, spec) in boundKeys) {
            val label = spec.label()
            if (view.text.toString() != label) {
                view.text = label
                view.contentDescription = label
            }
            val active = spec.active?.invoke() ?: continue
            if (view.isActivated != active) {
                view.isActivated = active
                val res = if (active) R.drawable.keyboard_key_active else spec.style.background
                view.background = ContextCompat.getDrawable(context, res)
            }
        }
    }

    // ---- Keys ----

    private fun charKey(c: Char) = KeySpec(
        c.toString(), Style.LETTER, 1f,
        label = { if (modifiers.lettersUppercase) c.uppercase() else c.toString() },
    ) { typeChar(c) }

    private fun codeKey(tag: String, label: String, code: Int, weight: Float = 1f, style: Style = Style.UTILITY) =
        KeySpec(tag, style, weight, { label }) { pressCode(code) }

    private fun backspaceKey(weight: Float) = codeKey("Backspace", "⌫", WinKeyCodes.BACKSPACE, weight, Style.SPECIAL)

    private fun enterKey(weight: Float) = codeKey("Enter", "Enter", WinKeyCodes.ENTER, weight, Style.SPECIAL)

    private fun spaceKey(weight: Float): KeySpec {
        val label = context.getString(R.string.keyboard_space)
        return KeySpec("Space", Style.LETTER, weight, { label }) { typeChar(' ') }
    }

    /** Always the same three codes, whatever modifiers are active: the view model matches them exactly. */
    private fun ctrlAltDelKey() = KeySpec("Ctrl+Alt+Del", Style.UTILITY, 1f, { "Ctrl+Alt+Del" }) {
        listener?.onKeyCombo(WinKeyCodes.CTRL, WinKeyCodes.ALT, WinKeyCodes.DELETE)
        releaseOneShotModifiers()
    }

    private fun modifierRow(weight: Float) = listOf(
        modifierKey("Ctrl", KeyboardModifierState::ctrlActive, weight),
        modifierKey("Alt", KeyboardModifierState::altActive, weight),
        modifierKey("Win", KeyboardModifierState::winActive, weight),
    )

    /** Tapping flips the shared flag; the state's listeners (this view included) refresh the keys. */
    private fun modifierKey(label: String, flag: KMutableProperty1<KeyboardModifierState, Boolean>, weight: Float) =
        KeySpec(label, Style.SPECIAL, weight, { label }, active = { flag.get(modifiers) }) {
            flag.set(modifiers, !flag.get(modifiers))
            modifiers.notifyChanged()
        }

    private fun symbolsKey(weight: Float) = KeySpec(
        "Symbols", Style.SPECIAL, weight,
        label = { if (symbols.symbolsActive) "ABC" else "?123" },
    ) {
        symbols.symbolsActive = !symbols.symbolsActive
        symbols.notifyChanged()
    }

    private fun functionToggleKey() = KeySpec("Fn", Style.UTILITY, 1f, { "Fn" }, active = { functionKeysVisible }) {
        functionKeysVisible = !functionKeysVisible
        rebuild()
    }

    private fun functionRow(numbers: IntRange): Row? = if (!functionKeysVisible) null else Row(
        numbers.map { n -> codeKey("F$n", "F$n", WinKeyCodes.functionKey(n)) },
        compact = true,
    )

    // ---- Sending ----

    /**
     * Letters, digits and symbols travel as virtual-key codes, so the PC decides the character
     * from the US layout: symbols such as '!' or ':' are sent as Shift plus their base key. Caps
     * Lock adds Shift to letters only when no Ctrl/Alt/Win is active, as on a real keyboard where
     * Ctrl+C stays Ctrl+C with Caps Lock on.
     */
    private fun typeChar(c: Char) {
        val vk = WinKeyCodes.charToVkCode(c) ?: return
        val m = modifiers
        val shift = m.shiftActive || c in SHIFTED_SYMBOLS ||
            (c.isLetter() && m.capsLockActive && !m.ctrlActive && !m.altActive && !m.winActive)
        val held = modifierCodes(shift)
        if (held.isEmpty()) listener?.onKeyChar(c) else listener?.onKeyCombo(*held, vk)
        releaseOneShotModifiers()
    }

    /** Esc, Tab, Enter, Backspace, Del, arrows and F-keys: a plain press and release, or one combo. */
    private fun pressCode(code: Int) {
        val held = modifierCodes(modifiers.shiftActive)
        if (held.isEmpty()) {
            listener?.onKeyScanCode(code, true)
            listener?.onKeyScanCode(code, false)
        } else {
            listener?.onKeyCombo(*held, code)
        }
        releaseOneShotModifiers()
    }

    private fun modifierCodes(shift: Boolean): IntArray = buildList {
        if (modifiers.ctrlActive) add(WinKeyCodes.CTRL)
        if (modifiers.altActive) add(WinKeyCodes.ALT)
        if (shift) add(WinKeyCodes.SHIFT)
        if (modifiers.winActive) add(WinKeyCodes.LWIN)
    }.toIntArray()

    /** Shift, Ctrl, Alt and Win last for one key; Caps Lock stays until it is tapped again. */
    private fun releaseOneShotModifiers() {
        val m = modifiers
        if (!(m.shiftActive || m.ctrlActive || m.altActive || m.winActive)) return
        m.shiftActive = false
        m.ctrlActive = false
        m.altActive = false
        m.winActive = false
        m.notifyChanged()
    }

    private fun playClick(tag: String) {
        if (!soundEnabled) return
        val effect = when (tag) {
            "Backspace" -> AudioManager.FX_KEYPRESS_DELETE
            "Space" -> AudioManager.FX_KEYPRESS_SPACEBAR
            "Enter" -> AudioManager.FX_KEYPRESS_RETURN
            else -> AudioManager.FX_KEYPRESS_STANDARD
        }
        audioManager?.playSoundEffect(effect)
    }

    private fun dimen(@DimenRes full: Int, @DimenRes splitRes: Int): Float =
        resources.getDimension(if (split) splitRes else full)

    private fun Row.totalWeight(): Float = keys.fold(0f) { sum, key -> sum + key.weight }

    private companion object {
        /** Left and right halves are separated by a space; the full keyboard joins them. */
        const val DIGITS = "12345 67890"
        val LETTER_ROWS = listOf("qwert yuiop", "asdfg hjkl", "zxcvb nm")
        val SYMBOL_ROWS = listOf("-/:;() \$&@\"%", ".,?!' []{}#", "*+= _\\")

        /** Characters typed with Shift on a US layout. */
        const val SHIFTED_SYMBOLS = "!@#\$%&*()_+{}:\"?"
    }
}
