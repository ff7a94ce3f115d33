/*
 * Checks the pure helpers. It covers how a typed server address becomes the hub URL, its base or
 * the media WebSocket URL, how client IDs are displayed or strictly normalized to nine
 * dash-separated digits, and how characters and function-key numbers map to the key codes sent to
 * the PC.
 */
package com.belratec.rjdviewer.util

import com.belratec.rjdviewer.input.WinKeyCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class HelpersTest {
    @Test
    fun serverUrlForms() {
        // A bare host gets https and the hub path; trailing slashes go; http and a hub path stay.
        assertEquals("https://viewer.example/hubs/session", ServerUrlHelper.normalize(" viewer.example/ "))
        assertEquals("http://127.0.0.1:5080/hubs/session", ServerUrlHelper.normalize("http://127.0.0.1:5080"))
        assertEquals("https://h/hubs/session", ServerUrlHelper.normalize("https://h/hubs/session/"))
        assertEquals("http://h:1", ServerUrlHelper.baseUrl("http://h:1/hubs/session"))
        // The hub path is recognised regardless of case, so "/HUBS/Session" is still replaced by
        // /ws/media.
        assertEquals("ws://h/ws/media", ServerUrlHelper.toWebSocketMediaUrl("http://h/HUBS/Session"))
        assertEquals("https://h", ServerUrlHelper.baseUrl("h"))
        // The media channel swaps https for wss and http for ws.
        assertEquals("wss://h/ws/media", ServerUrlHelper.toWebSocketMediaUrl("https://h/hubs/session"))
        assertEquals("ws://127.0.0.1:5080/ws/media", ServerUrlHelper.toWebSocketMediaUrl("http://127.0.0.1:5080/"))
        assertEquals("wss://h/ws/media", ServerUrlHelper.toWebSocketMediaUrl("h"))
    }

    @Test
    fun clientIds() {
        assertEquals("123-456-789", ClientIdHelper.formatDisplay("123 456.789"))
        // Text without exactly nine digits is returned unchanged by formatDisplay instead of
        // rejected.
        assertEquals(listOf("12-34", "1234567890"), listOf("12-34", "1234567890").map(ClientIdHelper::formatDisplay))
        assertEquals("987-654-321", ClientIdHelper.normalize("987654321"))
        // Unlike formatDisplay, normalize throws when the digits are not exactly nine; here there
        // are eight.
        val e = assertThrows(IllegalArgumentException::class.java) { ClientIdHelper.normalize("12-345-678") }
        assertEquals("ID deve conter 9 dígitos.", e.message)
    }

    @Test
    fun windowsKeyCodes() {
        // Upper and lower case give the same letter code (65), and '\n' maps to ENTER (269), not
        // 13.
        assertEquals(listOf(65, 65, 90, 48, 57, 32, WinKeyCodes.ENTER, 9), "aAZ09 \n\t".map(WinKeyCodes::charToVkCode))
        assertEquals(269, WinKeyCodes.ENTER)
        assertEquals(listOf(0xBA, 0xBE, 0xBC, 0xBF), ";.,/".map(WinKeyCodes::charToVkCode))
        // A shifted symbol gives its base key; Shift is sent apart.
        for (pair in listOf(";:", "-_", "'\"", "1!", "2@", "9(", "0)", "/?", "[{", "]}", "=+")) {
            assertNotNull(pair, WinKeyCodes.charToVkCode(pair[0]))
            // The pair is the assertion message, so a failure names which symbol lost its base
            // key.
            assertEquals(pair, WinKeyCodes.charToVkCode(pair[0]), WinKeyCodes.charToVkCode(pair[1]))
        }
        assertNull(WinKeyCodes.charToVkCode('é'))
        assertEquals(listOf(112, 116, 123), listOf(1, 5, 12).map(WinKeyCodes::functionKey))
        // Only F1 to F12 exist, so 0 and 13 are both rejected.
        for (n in listOf(0, 13)) assertThrows(IllegalArgumentException::class.java) { WinKeyCodes.functionKey(n) }
    }
}
