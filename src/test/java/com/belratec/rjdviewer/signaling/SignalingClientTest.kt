package com.belratec.rjdviewer.signaling

import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.TestSupport.ACCEPTING_PC
import com.belratec.rjdviewer.TestSupport.REFUSING_PC
import com.belratec.rjdviewer.data.model.AuthSession
import com.belratec.rjdviewer.data.model.RemoteInputMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SignalingClientTest {
    /**
     * Reading this starts the shared server on first use, and every later read returns the same
     * one.
     */
    private val url get() = TestSupport.server.baseUrl()
    private val clients = mutableListOf<SignalingClient>()
    /**
     * Copy-on-write lists let callbacks append while the test reads them.
     */
    private val status = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<String>()

    private fun client() = SignalingClient().also {
        clients += it
        it.onStatusChanged = { s -> status += s }
        it.onError = { e -> errors += e }
    }

    /** Runs [block] on Dispatchers.Main (the paused main looper); [await] pumps it until done. */
    private fun <T> start(block: suspend () -> T) = AtomicReference<Result<T>>().also { r ->
        CoroutineScope(Dispatchers.Main).launch { r.set(runCatching { block() }) }
    }
    /**
     * A result that is already set returns at once. Otherwise the looper is pumped until one is
     * set, so the second get() is not null.
     */
    private fun <T> AtomicReference<Result<T>>.await(): Result<T> = get() ?: run {
        TestSupport.waitFor("a call") { get() != null }
        get()
    }
    /**
     * call rethrows a failure. failure returns only the exception's message, or null when the
     * block succeeded.
     */
    private fun <T> call(block: suspend () -> T): T = start(block).await().getOrThrow()
    private fun failure(block: suspend () -> Any?) = start(block).await().exceptionOrNull()?.message

    @After
    fun tearDown() = clients.forEach { c -> call { c.disconnect() } }

    @Test
    fun connectsRegistersAndLogsIn() {
        val c = client()
        // Without an id the server issues one as ddd-ddd-ddd.
        val issued = call { c.connect(url) }.clientId
        // The issued id doubles as the assertion message, so a mismatch shows what the server
        // returned.
        assertTrue(issued, issued.matches(Regex("""\d{3}-\d{3}-\d{3}""")))
        assertEquals(listOf("Conectando…", "Online"), status)
        // A wrong password gives the server's error and no session; the right one gives both.
        val bad = call { c.login("tecnico", "errada") }
        // Comparing a pair checks the flag and the error text in one assertion.
        assertEquals(false to "Usuário ou senha inválidos.", bad.success to bad.error)
        assertNull(c.technicianSession)
        val good = call { c.login("tecnico", "senha123") }
        assertTrue(good.success && good.token.isNotBlank())
        assertEquals(AuthSession(good.token, "tecnico", "tecnico"), c.technicianSession)
        // Reconnecting with an existing id keeps it; the previous hub is closed first.
        assertEquals(issued, call { c.connect(url, issued) }.clientId)
        assertEquals(listOf("Conectando…", "Online", "Desconectado", "Conectando…", "Online"), status)
    }

    @Test
    fun requestsConnectionsAndWaitsForSessions() {
        val c = client()
        call { c.connect(url) }
        val first = call { c.requestConnectionAndWait(ACCEPTING_PC) }
        assertTrue(first.sessionId.isNotBlank())
        assertEquals("PC-ESCRITORIO", first.hostName)
        // After endSession, requestConnection then waitForSession yields the new session.
        call { c.endSession(first.sessionId) }
        // Both calls run in order inside one launched block on the main dispatcher.
        val second = call { c.requestConnection(ACCEPTING_PC); c.waitForSession() }
        assertNotEquals(first.sessionId, second.sessionId)
        assertEquals(ACCEPTING_PC, second.hostClientId)
        // A refusing PC and an unknown id fail the wait with the message also given to onError.
        val refused = "Conexão recusada pelo cliente."
        val unknown = "Cliente 111-222-333 não está online."
        assertEquals(refused, failure { c.requestConnectionAndWait(REFUSING_PC) })
        // The id is given without dashes, yet the expected message names it in the dashed form.
        assertEquals(unknown, failure { c.requestConnectionAndWait("111222333") })
        assertEquals(listOf(refused, unknown), errors)
    }

    @Test
    fun joinsMediaAndSendsInputThroughTheHub() {
        val c = client()
        val frames = CopyOnWriteArrayList<Triple<Int, Int, ByteArray>>()
        c.onFrame = { w, h, jpeg -> frames += Triple(w, h, jpeg) }
        call { c.connect(url) }
        val sid = call { c.requestConnectionAndWait(ACCEPTING_PC) }.sessionId
        call { c.joinMediaSession(sid) }
        TestSupport.waitFor("a frame") { frames.isNotEmpty() }
        val (w, h, jpeg) = frames[0]
        val image = ImageIO.read(ByteArrayInputStream(jpeg))
        // The width and height reported with the frame must match the decoded JPEG, 800 by 500.
        assertEquals(listOf(800, 500, 800, 500), listOf(w, h, image.width, image.height))
        call { c.sendInput(sid, RemoteInputMessage(t = "move", x = 0.125, y = 0.875)) }
        val pc = TestSupport.server.pc(ACCEPTING_PC)
        TestSupport.waitFor("the pointer to move") { pc.pointerX() == 0.125 && pc.pointerY() == 0.875 }
    }

    @Test
    fun checksWhichClientsAreOnline() {
        val c = client()
        val own = call { c.connect(url) }.clientId
        // Only online ids come back, in the order asked. The unknown id is dropped.
        assertEquals(listOf(ACCEPTING_PC, own), call { c.getOnlineClientIds(listOf(ACCEPTING_PC, "111-222-333", own)) })
        assertEquals(true to false, call { c.isClientOnline(REFUSING_PC) } to call { c.isClientOnline("111-222-333") })
        // A server without GetOnlineClientIds is asked id by id.
        val old = StubServer.start(StubServer.Options.ephemeral().apply { batchOnline = false })
        try {
            val c2 = client()
            val own2 = call { c2.connect(old.baseUrl()) }.clientId
            assertEquals(listOf(REFUSING_PC, own2), call { c2.getOnlineClientIds(listOf("111-222-333", REFUSING_PC, own2)) })
            call { c2.disconnect() }
        } finally {
            // Closing in finally stops this extra server even when an assertion fails.
            old.close()
        }
    }

    @Test
    fun endingTheSessionElsewhereNotifiesTheTechnician() {
        val c = client()
        val ended = AtomicReference<String>()
        c.onSessionEnded = { ended.set(it) }
        val id = call { c.connect(url) }.clientId
        val sid = call { c.requestConnectionAndWait(ACCEPTING_PC) }.sessionId
        // A second connection registered with the same technician id ends it.
        val other = client()
        // The second client registers under the first one's id and ends the session from there.
        call { other.connect(url, id) }
        call { other.endSession(sid) }
        TestSupport.waitFor("OnSessionEnded") { ended.get() != null }
        assertEquals(sid, ended.get())
        // Besides the callback, the ended session is also cleared from activeSession.
        assertNull(c.activeSession)
    }

    @Test
    fun onlyAnUnexpectedCloseFailsThePendingWait() {
        val c = client()
        call { c.connect(url) }
        // An intentional disconnect cancels the wait, with no error.
        val wait = start { c.waitForSession() }
        // This advance lets the launched wait start and suspend before disconnect runs.
        TestSupport.advance(10)
        call { c.disconnect() }
        assertTrue(wait.await().exceptionOrNull() is CancellationException)
        assertEquals("Desconectado", status.last())
        assertEquals(emptyList<String>(), errors)
        // Once disconnected, calls fail with this message instead of reaching the server.
        assertEquals("Não conectado ao servidor.", failure { c.isClientOnline(ACCEPTING_PC) })
        // The server going away fails it with "Desconectado do servidor.", also given to onError.
        val own = StubServer.start(StubServer.Options.ephemeral())
        call { c.connect(own.baseUrl()) }
        val wait2 = start { c.waitForSession() }
        TestSupport.advance(10)
        own.close()
        assertEquals("Desconectado do servidor.", wait2.await().exceptionOrNull()?.message)
        assertEquals(listOf("Desconectado do servidor."), errors)
        assertEquals("Desconectado", status.last())
    }
}
