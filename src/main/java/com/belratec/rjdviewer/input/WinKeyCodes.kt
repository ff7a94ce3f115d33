package com.belratec.rjdviewer.input

/**
 * Virtual key codes: a letter is the code of its uppercase character,
 * digits are 0x30..0x39, and control keys are the Windows VK_* constants.
 */
object WinKeyCodes {
    const val BACKSPACE = 8
    const val TAB = 9
    const val ESC = 27
    const val SPACE = 32
    const val SHIFT = 160
    const val CTRL = 162
    const val ALT = 164
    const val LWIN = 347
    const val F1 = 112
    const val F12 = 123
    /**
     * Extended keys are offset by 256 so they never collide with plain VK codes, e.g. ENTER = 256
     * + 13 = 269 and LWIN = 256 + 91 = 347.
     */
    const val VK_EXT = 256
    const val ENTER = VK_EXT + 13
    const val UP = VK_EXT + 38
    const val DOWN = VK_EXT + 40
    const val LEFT = VK_EXT + 37
    const val RIGHT = VK_EXT + 39
    const val DELETE = VK_EXT + 46

    /** Ctrl+Alt+Del (the same virtual key as DELETE) */
    const val CAD = DELETE

    /** F1..F12 → VK_F1..VK_F12 (0x70..0x7B) */
    fun functionKey(number: Int): Int {
        // Outside 1..12 this throws IllegalArgumentException rather than returning an out-of-range
        // code.
        require(number in 1..12) { "F-key must be 1..12" }
        // F1 = 111 + 1 = 112 (0x70) and F12 = 111 + 12 = 123 (0x7B), matching the F1 and F12
        // constants.
        return 111 + number
    }

    /**
     * Character → virtual key code. Complex scripts are not supported;
     * common US-layout symbols are covered, and other characters give null.
     */
    @Suppress("CyclomaticComplexMethod")
    fun charToVkCode(c: Char): Int? {
        // Lowercase letters share the key code of their uppercase form, e.g. 'a' → 65. Case is not
        // encoded in the result.
        if (c in 'a'..'z') return c.uppercaseChar().code
        if (c in 'A'..'Z') return c.code
        // Digit characters are their own key codes, e.g. '7' → 0x37.
        if (c in '0'..'9') return c.code
        when (c) {
            ' ' -> return SPACE
            '\n' -> return ENTER
            '\t' -> return TAB
        }
        // The code carries no Shift flag, so ':' and ';' both give 0xBA. Any character not in the
        // table gives null.
        return SYMBOL_VK_CODES[c]
    }

    /** Common US-layout symbols as VK_OEM_* or digit keys; a shifted character maps to the code of its base character. */
    private val SYMBOL_VK_CODES: Map<Char, Int> = mapOf(
        '.' to 0xBE,   // VK_OEM_PERIOD
        ',' to 0xBC,   // VK_OEM_COMMA
        ';' to 0xBA,   // VK_OEM_1
        ':' to 0xBA,   // VK_OEM_1 + Shift (same key as ';')
        '!' to 0x31,   // 1 + Shift
        '?' to 0xBF,   // VK_OEM_2 + Shift
        '@' to 0x32,   // 2 + Shift
        '#' to 0x33,   // 3 + Shift
        '$' to 0x34,   // 4 + Shift
        '%' to 0x35,   // 5 + Shift
        '&' to 0x37,   // 7 + Shift
        '*' to 0x38,   // 8 + Shift
        '+' to 0xBB,   // VK_OEM_PLUS + Shift
        '-' to 0xBD,   // VK_OEM_MINUS
        '=' to 0xBB,   // VK_OEM_PLUS (no Shift)
        '_' to 0xBD,   // VK_OEM_MINUS + Shift (same key as '-')
        '(' to 0x39,   // 9 + Shift
        ')' to 0x30,   // 0 + Shift
        '[' to 0xDB,   // VK_OEM_4
        ']' to 0xDD,   // VK_OEM_6
        '{' to 0xDB,   // [ + Shift
        '}' to 0xDD,   // ] + Shift
        '/' to 0xBF,   // VK_OEM_2
        '\\' to 0xDC,  // VK_OEM_5
        '\'' to 0xDE,  // VK_OEM_7
        '"' to 0xDE,   // ' + Shift (same key as \')
    )
}
