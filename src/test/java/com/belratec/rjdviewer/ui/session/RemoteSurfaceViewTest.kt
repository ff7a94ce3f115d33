package com.belratec.rjdviewer.ui.session

import android.app.Activity
import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.ViewConfiguration
import com.belratec.rjdviewer.TestSupport.advance
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class RemoteSurfaceViewTest {
    private val sent = mutableListOf<String>()
    private var at = 0.0 to 0.0
    private lateinit var view: RemoteSurfaceView
    private var downTime = 0L

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = RemoteSurfaceView(activity)
        view.onInput = { t, x, y, button, delta ->
            sent += if (t == "scroll") "scroll $delta" else "$t$button"
            at = x to y
        }
        activity.setContentView(view)
        val jpeg = ByteArrayOutputStream()
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
        view.updateFrame(8, 8, jpeg.toByteArray())
        advance(0)
    }

    /** One touch event; xy holds x, y of each finger. 0x105/0x106: second finger down/up. */
    private fun touch(action: Int, vararg xy: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == ACTION_DOWN) downTime = now
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        view.onTouchEvent(MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test
    fun tapsClickAndALongPressDrags() {
        touch(ACTION_DOWN, 50f, 50f)
        assertEquals(listOf("move0"), sent) // the first touch centres the cursor
        touch(ACTION_UP, 50f, 50f)
        touch(ACTION_DOWN, 50f, 50f)
        touch(ACTION_UP, 50f, 50f)
        // A tap and a quick second tap: a double click at the cursor, wherever the finger is.
        assertEquals(listOf("move0") + List(2) { listOf("move0", "down0", "up0") }.flatten(), sent)
        assertEquals(0.5 to 0.5, at)

        sent.clear()
        touch(ACTION_DOWN, 50f, 50f)
        advance(ViewConfiguration.getLongPressTimeout() + 10L)
        assertEquals(listOf("move0", "down0"), sent)
        touch(ACTION_MOVE, 70f, 50f) // while held, moves go out at once
        touch(ACTION_UP, 70f, 50f)
        assertEquals(listOf("move0", "down0", "move0", "up0"), sent)
        assertEquals(0.5 + 20.0 / view.width * 1.35, at.first, 1e-6)
    }

    @Test
    fun oneFingerMovesTheCursorWithThrottledMoves() {
        touch(ACTION_DOWN, 100f, 100f)
        sent.clear()
        touch(ACTION_MOVE, 104f, 100f) // inside the touch slop: nothing
        advance(50)
        assertEquals(emptyList<String>(), sent)
        touch(ACTION_MOVE, 124f, 100f) // a fast 20 px step moves 1.35× that
        assertEquals(emptyList<String>(), sent)
        advance(16)
        assertEquals(listOf("move0"), sent)
        assertEquals(0.5 + 20.0 / view.width * 1.35, at.first, 1e-6)

        // Moves within 16 ms coalesce; the fourth in a row goes out at once.
        sent.clear()
        repeat(3) { touch(ACTION_MOVE, 130f + 5 * it, 100f) }
        assertEquals(emptyList<String>(), sent)
        touch(ACTION_MOVE, 150f, 100f)
        assertEquals(listOf("move0"), sent)
        touch(ACTION_UP, 150f, 100f) // a drag ends without a click
        advance(100)
        assertEquals(listOf("move0"), sent)
    }

    @Test
    fun twoFingersRightClickOrScroll() {
        touch(ACTION_DOWN, 100f, 100f)
        sent.clear()
        touch(0x105, 100f, 100f, 140f, 100f)
        touch(0x106, 100f, 100f, 140f, 100f)
        touch(ACTION_UP, 100f, 100f)
        assertEquals(listOf("move0", "down1", "up1"), sent)

        // Held longer than 400 ms: no click.
        sent.clear()
        touch(ACTION_DOWN, 100f, 100f)
        touch(0x105, 100f, 100f, 140f, 100f)
        advance(500)
        touch(0x106, 100f, 100f, 140f, 100f)
        touch(ACTION_UP, 100f, 100f)
        assertEquals(emptyList<String>(), sent)

        // Dragging: one ±120 notch per 22dp, downward positive, at most one per event; no click.
        val notch = 22 * view.resources.displayMetrics.density
        touch(ACTION_DOWN, 100f, 100f)
        touch(0x105, 100f, 100f, 140f, 100f)
        touch(ACTION_MOVE, 100f, 101 + notch, 140f, 101 + notch)
        touch(ACTION_MOVE, 100f, 100f - notch * 2, 140f, 100f - notch * 2) // a notch is left over
        touch(ACTION_MOVE, 100f, 99f - notch * 2, 140f, 99f - notch * 2)
        touch(0x106, 100f, 100f, 140f, 100f)
        touch(ACTION_UP, 100f, 100f)
        assertEquals(listOf("scroll 120", "scroll -120", "scroll -120"), sent)
        assertEquals(0.5 to 0.5, at)

        // A slow drag, each step under half the touch slop, scrolls without a click.
        sent.clear()
        val step = ViewConfiguration.get(view.context).scaledTouchSlop * 0.4f
        touch(ACTION_DOWN, 100f, 100f)
        touch(0x105, 100f, 100f, 140f, 100f)
        for (i in 1..(notch / step).toInt() + 1) touch(ACTION_MOVE, 100f, 100f + i * step, 140f, 100f + i * step)
        touch(0x106, 100f, 100f, 140f, 100f)
        touch(ACTION_UP, 100f, 100f)
        assertEquals(listOf("scroll 120"), sent)
    }
}
