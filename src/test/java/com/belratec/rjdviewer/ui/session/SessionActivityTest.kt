package com.belratec.rjdviewer.ui.session

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.widget.doAfterTextChanged
import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.TestSupport.ACCEPTING_PC
import com.belratec.rjdviewer.TestSupport.advance
import com.belratec.rjdviewer.TestSupport.waitFor
import com.belratec.rjdviewer.signaling.SignalingClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to see the PC's screen
class SessionActivityTest {
    private val server = TestSupport.server
    private val pc = server.pc(ACCEPTING_PC)
    private val signaling = SignalingClient()
    private val controllers = mutableListOf<ActivityController<SessionActivity>>()
    private val statuses = mutableListOf<String>()
    private lateinit var sessionId: String

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        call { signaling.disconnect() }
    }

    private fun <T> call(block: suspend () -> T): T {
        var result: Result<T>? = null
        CoroutineScope(Dispatchers.Main).launch { result = runCatching { block() } }
        waitFor("call") { result != null }
        return result!!.getOrThrow()
    }

    /** Starts SessionActivity as the app does, recording every text of tvStatus. */
    private fun launch(url: String, session: String, host: String, client: String): SessionActivity {
        val intent = Intent(TestSupport.app, SessionActivity::class.java).putExtra("extra_server_url", url)
            .putExtra("extra_auth_token", "").putExtra("extra_session_id", session)
            .putExtra("extra_host_name", host).putExtra("extra_client_id", client)
        val c = Robolectric.buildActivity(SessionActivity::class.java, intent).create().also { controllers += it }
        c.get().binding.tvStatus.doAfterTextChanged { statuses += it.toString() }
        return c.start().postCreate(null).resume().visible().get()
    }

    /** A session accepted by the stand-in PC, shown once its screen arrives. */
    private fun openSession(): SessionActivity {
        val me = call { signaling.connect(server.baseUrl()) }
        val info = call { signaling.requestConnectionAndWait(ACCEPTING_PC) }
        sessionId = info.sessionId
        return launch(server.baseUrl(), info.sessionId, info.hostName, me.clientId).also { a ->
            waitFor("the PC's screen") { a.binding.tvStatus.text.toString() == "Recebendo tela…" }
        }
    }

    /** Waits until the server has ended the session: joining it again fails. */
    private fun awaitSessionEnd() =
        waitFor("the session to end") { runCatching { call { signaling.joinMediaSession(sessionId) } }.isFailure }

    private fun View.keys(): Sequence<View> =
        sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.keys() } ?: emptySequence())

    private fun View.key(label: String) = keys().single { it.contentDescription?.toString() == label }

    /** The PC's inputs since [from]: "move0", "down1", "scroll 120", "162↓"... */
    private fun received(from: Int) = pc.inputs().drop(from).map {
        when (val t = it["t"].asString) {
            "key" -> it["code"].asString + if (it["down"].asBoolean) "↓" else "↑"
            "scroll" -> "scroll " + it["delta"].asInt
            else -> t + it["btn"].asInt
        }
    }

    /** One touch event; xy holds x, y of each finger. 0x105/0x106: second finger down/up. */
    private fun touch(v: View, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun showsThePcScreenUntilTheServerEndsTheSession() {
        val a = openSession()
        assertEquals("Abrindo canal de vídeo…", statuses.first())
        // The overlay fades out in 250 ms; the surface now draws the PC's screen.
        advance(300)
        assertEquals(View.GONE, a.binding.overlayLoading.visibility)
        val surface = a.binding.remoteSurface
        val shot = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
        surface.draw(Canvas(shot))
        val pixel = shot.getPixel(2, 2) // the stand-in PC's background is #1F3A5F
        assertTrue(Color.blue(pixel) in 80..110 && Color.red(pixel) in 16..46)
        // Ending the session at the server closes the media channel and the screen.
        call { signaling.endSession(sessionId) }
        waitFor("the screen to close") { a.isFinishing && a.binding.tvStatus.text.toString() == "Sessão encerrada" }
    }

    @Test
    fun touchAndKeysReachThePc() {
        val a = openSession()
        val s = a.binding.remoteSurface
        val (full, left, right) = with(a.binding) { listOf(virtualKeyboard, keyboardLeft, keyboardRight) }
        // The cursor starts centred and is announced once (on a frame or the first touch); "q" then
        // reaches the PC as its key code and marks where the checked input starts.
        touch(s, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(s, MotionEvent.ACTION_CANCEL, 10f, 10f)
        full.key("q").performClick()
        waitFor("q") { received(0).takeLast(2) == listOf("81↓", "81↑") }
        val from = pc.inputs().size
        // Tap: a left click at the cursor.
        touch(s, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(s, MotionEvent.ACTION_UP, 10f, 10f)
        // Two-finger drag down by more than 22dp: one scroll notch, no click.
        touch(s, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(s, 0x105, 10f, 10f, 30f, 10f)
        touch(s, MotionEvent.ACTION_MOVE, 10f, 40f, 30f, 40f)
        touch(s, 0x106, 10f, 40f, 30f, 40f)
        touch(s, MotionEvent.ACTION_UP, 10f, 40f)
        // One finger drags the pointer 40 px right like a touchpad.
        touch(s, MotionEvent.ACTION_DOWN, 10f, 10f)
        touch(s, MotionEvent.ACTION_MOVE, 50f, 10f)
        touch(s, MotionEvent.ACTION_UP, 50f, 10f)
        // The three keyboards share modifiers and symbols: Ctrl on the left half, C on the full one.
        left.key("Ctrl").performClick()
        full.key("c").performClick()
        waitFor("Ctrl+C") { pc.lastCombo() == "Ctrl+C" }
        left.key("Shift").performClick()
        full.key("Q"); right.key("P") // capitals on every keyboard
        right.key("6").performClick()
        full.key("?123").performClick()
        left.key("ABC")
        right.key("%").performClick()
        left.key("Ctrl+Alt+Del").performClick()
        waitFor("Ctrl+Alt+Del") { pc.lastCombo() == "Ctrl+Alt+Del" }

        val expected = listOf("move0", "down0", "up0", "scroll 120", "move0",
            "162↓", "67↓", "67↑", "162↑", "160↓", "54↓", "54↑", "160↑", "160↓", "53↓", "53↑", "160↑",
            "162↓", "164↓", "46↓", "46↑", "164↑", "162↑")
        assertEquals(expected, received(from))
        val click = pc.inputs()[from + 1]
        assertEquals(0.5 to 0.5, click["x"].asDouble to click["y"].asDouble)
        assertEquals(0.5 + 40.0 / s.width * 1.35, pc.pointerX(), 1e-4)
    }

    @Test
    fun timeoutAndServerErrorsEndTheScreen() {
        // A media server that accepts the join but never sends a frame.
        val joins = CopyOnWriteArrayList<String>()
        val mock = MockWebServer()
        mock.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                joins += text
                webSocket.send("ok")
            }
        }))
        try {
            val a = launch(mock.url("/").toString(), "s-1", "PC-X", "111222333")
            waitFor("waiting") { a.binding.tvStatus.text.toString() == "Aguardando tela de PC-X…" }
            assertEquals("""{"sessionId":"s-1","role":"supporter","clientId":"111-222-333"}""", joins.single())
            advance(20_000)
            assertEquals("Nenhuma imagem recebida. Verifique se o PC está compartilhando a tela.",
                a.binding.tvStatus.text.toString())
            assertTrue(a.isFinishing)
        } finally {
            mock.shutdown()
        }
        // An unknown session is refused by the server.
        val b = launch(server.baseUrl(), "no-such-session", "PC", "111222333")
        waitFor("refusal") { b.isFinishing && b.binding.tvStatus.text.toString() == "Sessão não encontrada." }
    }

    @Test
    fun closingTheScreenEndsTheSession() {
        openSession()
        controllers.removeAt(0).pause().stop().destroy()
        awaitSessionEnd()
    }

    @Test
    fun backAsksBeforeDisconnecting() {
        val a = openSession()
        a.onBackPressedDispatcher.onBackPressed()
        val first = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Cancelar", first.getButton(BUTTON_NEGATIVE).text.toString())
        first.getButton(BUTTON_NEGATIVE).performClick()
        advance(0)
        assertFalse(first.isShowing || a.isFinishing)

        a.onBackPressedDispatcher.onBackPressed()
        val disconnect = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE)
        assertEquals("Desconectar", disconnect.text.toString())
        disconnect.performClick()
        advance(0)
        assertTrue(a.isFinishing)
        // The session is over at the server: joining it again fails.
        awaitSessionEnd()
    }
}
