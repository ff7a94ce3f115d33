/*
 * Exercises the viewer's data transport: packet framing in SessionTransport, the relay handshake
 * in RelayConnector, the choice between a direct and a relay connection in HostConnector, and the
 * media WebSocket in MediaWebSocketClient. Tests against the shared TestSupport server first open
 * a technician session with withSession. They then read a frame and send pointer input, and the
 * accepting PC's pointer position proves the input arrived. Tests that need particular server
 * behaviour use a local ServerSocket or a MockWebServer WebSocket instead. call runs suspend code
 * on the Main dispatcher and polls with TestSupport.waitFor, which drives the looper so that
 * coroutine can make progress.
 */
package com.belratec.rjdviewer.transport

import com.belratec.rjdviewer.TestSupport
import com.belratec.rjdviewer.TestSupport.ACCEPTING_PC
import com.belratec.rjdviewer.data.model.DataEndpoint
import com.belratec.rjdviewer.data.model.RemoteInputMessage
import com.belratec.rjdviewer.signaling.SignalingClient
import com.google.gson.Gson
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString.Companion.toByteString
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    /**
     * A getter, so TestSupport.server is read on each access rather than captured when the test
     * class is built.
     */
    private val server get() = TestSupport.server
    /**
     * Looks up the accepting PC's record on the server each time; tests read its pointer position
     * to confirm that input was delivered.
     */
    private val pc get() = server.pc(ACCEPTING_PC)

    /**
     * The AtomicReference carries the outcome from the Main-dispatcher coroutine to the polling
     * thread; null means the block is still running. runCatching stores a failure as well, so
     * getOrThrow rethrows it here instead of losing it inside the coroutine.
     */
    private fun <T> call(block: suspend () -> T): T {
        val r = AtomicReference<Result<T>>()
        CoroutineScope(Dispatchers.Main).launch { r.set(runCatching { block() }) }
        TestSupport.waitFor("a call") { r.get() != null }
        return r.get().getOrThrow()
    }

    /** Runs [body] with a technician holding a session on the accepting PC: (technician id, session id). */
    private fun withSession(body: (String, String) -> Unit) {
        // A fresh SignalingClient per session; the finally block disconnects it even when body or
        // a request throws, so the technician does not stay online for later tests.
        val c = SignalingClient()
        try {
            val me = call { c.connect(server.baseUrl()) }.clientId
            // The session id returned once the accepting PC answers is what the data channels
            // later join with.
            val sid = call { c.requestConnectionAndWait(ACCEPTING_PC) }.sessionId
            body(me, sid)
            // endSession runs only when body returns normally; after an exception only the
            // disconnect in finally runs.
            call { c.endSession(sid) }
        } finally {
            call { c.disconnect() }
        }
    }

    /**
     * Four-byte little-endian int, the byte order of the packet length prefix and of the media
     * width and height fields; le(4) is [4, 0, 0, 0].
     */
    private fun le(n: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(n).array()

    /** Reads one packet from [bytes] through a stream that hands out one byte per read. */
    private fun readTrickled(bytes: ByteArray) = runBlocking {
        val src = ByteArrayInputStream(bytes)
        // Each bulk read returns at most one byte, so readPacket has to loop until the header and
        // payload are complete rather than rely on a single read.
        SessionTransport(object : InputStream() {
            override fun read() = src.read()
            override fun read(b: ByteArray, off: Int, len: Int) = src.read(b, off, minOf(len, 1))
        }, ByteArrayOutputStream()).readPacket()
    }

    @Test
    fun sessionTransportPacketRules() {
        // The length 4 covers the type byte plus three payload bytes, giving type 1 and payload 7,
        // 8, 9.
        val p = readTrickled(le(4) + byteArrayOf(1, 7, 8, 9))!!
        assertEquals(1.toByte(), p.type)
        assertArrayEquals(byteArrayOf(7, 8, 9), p.payload)
        // EOF mid-packet or mid-header reads as a closed connection.
        assertNull(readTrickled(le(10) + byteArrayOf(1, 2)))
        // Only two of the four prefix bytes exist, so EOF comes inside the length header.
        assertNull(readTrickled(byteArrayOf(4, 0)))
        // Lengths outside 1..64 MiB are rejected before reading; 64 MiB itself is allowed.
        for (bad in listOf(0, -1, 64 * 1024 * 1024 + 1)) {
            // A length of 0 leaves no room for the type byte; -1 and 64 MiB + 1 fall outside the
            // range.
            assertThrows(IllegalArgumentException::class.java) { readTrickled(le(bad) + byteArrayOf(1)) }
        }
        // At exactly 64 MiB the length check passes, but only the type byte follows, so the read
        // reaches EOF and returns null instead of throwing.
        assertNull(readTrickled(le(64 * 1024 * 1024)))
        // sendInput writes [len LE = 1 + json][2][json].
        val out = ByteArrayOutputStream()
        // Only the output side is used, so the input is an empty stream.
        SessionTransport(ByteArrayInputStream(ByteArray(0)), out).sendInput(RemoteInputMessage(t = "move", x = 0.5, y = 0.25))
        val b = out.toByteArray()
        // The prefix does not count its own 4 bytes, so it equals the total size minus 4.
        assertEquals(b.size - 4, ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).int)
        assertEquals(SessionTransport.MSG_INPUT, b[4])
        // The JSON starts at byte 5, after the 4-byte length and the type byte.
        val json = JsonParser.parseString(String(b, 5, b.size - 5, Charsets.UTF_8)).asJsonObject
        assertEquals(listOf("move", 0.5, 0.25), listOf(json["t"].asString, json["x"].asDouble, json["y"].asDouble))
    }

    @Test
    fun relayHandshakeIsLengthPrefixedJson() {
        // Port 0 lets the OS pick a free port for the fake relay.
        ServerSocket(0).use { relay ->
            RelayConnector.connect("127.0.0.1", relay.localPort, "sessão-1", "supporter").use { socket ->
                socket.shutdownOutput()
                // The client shut down its output right after connect returned, so everything the
                // peer can read was written during connect.
                relay.accept().use { peer ->
                    val input = DataInputStream(peer.getInputStream())
                    // readInt reads big-endian; reverseBytes turns the little-endian prefix into
                    // the JSON byte count.
                    val json = ByteArray(Integer.reverseBytes(input.readInt())).also { input.readFully(it) }
                    // The non-ASCII session id checks that the prefix counts UTF-8 bytes, since
                    // the exact JSON text must come through whole.
                    assertEquals("""{"sessionId":"sessão-1","role":"supporter"}""", String(json, Charsets.UTF_8))
                    // -1 shows that nothing follows the JSON.
                    assertEquals(-1, input.read())
                }
            }
        }
    }

    @Test
    fun hostConnectorGoesDirectOrFallsBackToTheRelay() = withSession { _, sid ->
        val dead = ServerSocket(0).use { it.localPort }
        // Every endpoint uses the same relay; only the LAN host and port change between the cases.
        val relay = server.relayPort()
        // Each triple holds an endpoint, the port the socket must end up on, and a distinct
        // pointer x, so the final wait can tell which connection delivered its input.
        listOf(
            Triple(DataEndpoint(sid, "127.0.0.1", server.directPort(), "127.0.0.1", relay), server.directPort(), 0.31),
            Triple(DataEndpoint(sid, "127.0.0.1", dead, "127.0.0.1", relay), relay, 0.32), // LAN port closed
            Triple(DataEndpoint(sid, "", 0, "127.0.0.1", relay), relay, 0.33), // no LAN address
        ).forEach { (endpoint, port, x) ->
            HostConnector.connectViaEndpoint(endpoint).use { socket ->
                assertEquals(port, socket.port)
                // Limits the blocking readPacket below to 10 s, so a missing frame fails the test
                // instead of hanging it.
                socket.soTimeout = 10_000
                // The relay streams only for a known session, so a frame proves the handshake.
                val t = SessionTransport(socket.inputStream, socket.outputStream)
                // Null would mean the stream closed before any frame arrived; !! turns that into a
                // failure.
                val packet = runBlocking { t.readPacket() }!!
                assertEquals(SessionTransport.MSG_FRAME, packet.type)
                val f = t.parseFrame(packet.payload)
                // 0xFF 0xD8 is the JPEG start-of-image marker; `and 0xFF` undoes the sign
                // extension of Byte.
                assertEquals(listOf(800, 500, 0xFF, 0xD8), listOf(f.width, f.height, f.jpeg[0].toInt() and 0xFF, f.jpeg[1].toInt() and 0xFF))
                t.sendInput(RemoteInputMessage(t = "move", x = x, y = 0.5))
                // Polls the PC's pointer until this case's x shows up.
                TestSupport.waitFor("input via port $port") { pc.pointerX() == x }
            }
        }
    }

    @Test
    fun mediaChannelJoinsStreamsAndRefuses() = withSession { me, sid ->
        val frames = CopyOnWriteArrayList<List<Int>>()
        // The frame callback records width, height and the first two JPEG bytes as unsigned
        // values; the other two callbacks do nothing.
        val media = MediaWebSocketClient({ w, h, j -> frames += listOf(w, h, j[0].toInt() and 0xFF, j[1].toInt() and 0xFF) }, {}, {})
        // runBlocking makes join wait for connectAwait, so a refusal comes out here as an
        // exception.
        fun join(session: String, id: String) = runBlocking { media.connectAwait(server.baseUrl(), session, "supporter", id) }
        try {
            join(sid, me)
            TestSupport.waitFor("a media frame") { frames.isNotEmpty() }
            assertEquals(listOf(800, 500, 0xFF, 0xD8), frames[0])
            // A blank id is refused before connecting, so the open channel still carries input.
            assertThrows(IllegalArgumentException::class.java) { join(sid, " ") }
            media.sendInput(RemoteInputMessage(t = "move", x = 0.61, y = 0.62))
            TestSupport.waitFor("media input") { pc.pointerX() == 0.61 && pc.pointerY() == 0.62 }
            // An unknown session and another technician are refused with the server's reason.
            assertEquals("Sessão não encontrada.", runCatching { join("nope", me) }.exceptionOrNull()?.message)
            assertEquals("Técnico não autorizado nesta sessão.", runCatching { join(sid, "111-222-333") }.exceptionOrNull()?.message)
        } finally {
            media.disconnect()
        }
    }

    @Test
    fun mediaFramesNeedTheHeaderAndSomeJpeg() {
        val joinMessage = AtomicReference<String>()
        // A binary media message: one type byte, width and height as little-endian ints, then the
        // JPEG bytes. msg(1, 7, 9) is 9 bytes with no JPEG.
        fun msg(type: Int, w: Int, h: Int, vararg jpeg: Byte) = (byteArrayOf(type.toByte()) + le(w) + le(h) + jpeg).toByteString()
        val web = MockWebServer()
        web.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // Answers only after the client's join text arrives. It sends "ok" and then four
            // binary messages, of which only the last is a well-formed frame.
            override fun onMessage(webSocket: WebSocket, text: String) {
                joinMessage.set(text)
                webSocket.send("ok")
                webSocket.send(msg(1, 7, 9)) // header only, no JPEG
                webSocket.send(byteArrayOf(1, 2, 3).toByteString()) // shorter than the header
                webSocket.send(msg(2, 7, 9, 1)) // not a frame
                // The width 0x01020304 checks little-endian decoding; -1 and -40 are 0xFF and 0xD8
                // as signed bytes.
                webSocket.send(msg(1, 0x01020304, 480, -1, -40))
            }
            // Completes the close handshake when the client disconnects.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        }))
        val got = CopyOnWriteArrayList<List<Int>>()
        // Records width and height, then every JPEG byte as a signed int.
        val media = MediaWebSocketClient({ w, h, j -> got += listOf(w, h) + j.map { it.toInt() } }, {}, {})
        try {
            runBlocking { media.connectAwait(web.url("/").toString(), "s1", "supporter", "123456789") }
            TestSupport.waitFor("the frame") { got.isNotEmpty() }
            // Exactly one entry: the three malformed messages produced no callback.
            assertEquals(listOf(listOf(0x01020304, 480, -1, -40)), got)
            // The join message goes to /ws/media with the id as ddd-ddd-ddd.
            assertEquals("/ws/media", web.takeRequest().path)
            // Gson parses into a Map whose values here are all strings, so it compares equal to
            // the expected map of strings.
            assertEquals(
                mapOf("sessionId" to "s1", "role" to "supporter", "clientId" to "123-456-789"),
                Gson().fromJson(joinMessage.get(), Map::class.java)
            )
        } finally {
            media.disconnect()
            web.shutdown()
        }
    }

    @Test
    fun aJoinLeftUnansweredTimesOutAndClosesTheChannel() {
        val closedWith = AtomicReference<String>()
        val web = MockWebServer()
        // This server never answers the join text, so connectAwait can end only by timing out.
        web.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // Records the reason the client gives when closing, then completes the close.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                closedWith.set(reason)
                webSocket.close(1000, null)
            }
        }))
        val media = MediaWebSocketClient({ _, _, _ -> }, {}, {})
        try {
            // runCatching around runBlocking captures the timeout thrown out of connectAwait.
            val error = runCatching { runBlocking { media.connectAwait(web.url("/").toString(), "s1", "supporter", "123456789") } }
            assertTrue(error.exceptionOrNull() is TimeoutCancellationException)
            // After the timeout the client closes the socket with the reason "bye".
            TestSupport.waitFor("the channel to close") { closedWith.get() == "bye" }
        } finally {
            web.shutdown()
        }
    }
}
