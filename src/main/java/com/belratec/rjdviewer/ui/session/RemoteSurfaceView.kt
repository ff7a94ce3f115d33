/*
 * Shows the latest remote-screen JPEG frame stretched over the whole view, draws an arrow cursor
 * on top, and turns finger gestures into mouse events passed to onInput. The cursor lives in
 * normalized 0..1 coordinates, which are mirrored into view pixels for drawing. In onTouchEvent,
 * one finger moves the cursor like a touchpad, a long press holds the left button, taps click, and
 * two fingers scroll or right-click. Cursor moves are throttled through a main-looper Handler.
 * Every button or scroll path flushes that pending move first, so the remote gets the final
 * position before the button event.
 */
package com.belratec.rjdviewer.ui.session

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.absoluteValue
import kotlin.math.hypot

/**
 * Touch state is per gesture and is reset on ACTION_DOWN, except for the double-tap bookkeeping,
 * which must survive between gestures.
 */
class RemoteSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    companion object {
        /** Atraso para agrupar eventos de movimento (~60fps). */
        private const val SEND_MOVE_TIMEOUT_MS = 16L

        /** Após isso, envia o último movimento em vez de continuar descartando. */
        private const val MAX_DISCARDED_MOVE_EVENTS = 2

        /**
         * Tempo máximo de um toque com dois dedos para contar como clique direito.
         */
        private const val TWO_FINGER_TAP_TIMEOUT_MS = 400L

        /** Interpolação: movimentos mais lentos aceleram menos (precisão); rápidos acompanham ~1:1. */
        private const val PRECISION_SCALE = 0.45f
    }

    /**
     * Owned by this view: it is recycled when a new frame replaces it and when the view is
     * detached.
     */
    private var currentBitmap: Bitmap? = null
    private val dstRect = RectF()
    /**
     * Without filtering, the stretched frame is scaled by nearest neighbour.
     */
    private val bitmapPaint = Paint().apply { isFilterBitmap = false }
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout().toLong()
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    /**
     * Stays true until UP or CANCEL once a second finger has touched. This stops the finger left
     * behind from moving the cursor or producing a tap.
     */
    private var hadTwoFingers = false
    /**
     * True only while at least two pointers are down; it turns two-finger moves into scrolling.
     */
    private var twoFingerGestureActive = false
    private var twoFingerMoved = false
    private var twoFingerStartTime = 0L
    private var scrollAccumulator = 0f
    private var lastTapUpTime = 0L
    private var tapWaitingForDouble = false
    private var leftButtonHeld = false
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    /** Posição do cursor em coordenadas normalizadas (espaço da imagem remota). */
    private var cursorNormX = 0.5
    private var cursorNormY = 0.5

    /** Posição do cursor na view em pixels (para desenhar). */
    private var cursorViewX = 0f
    private var cursorViewY = 0f
    private var cursorInitialized = false

    /**
     * Runs only if nothing cancelled it first: crossing the slop, a second finger, lifting the
     * finger, or cancellation all remove it.
     */
    private val longPressRunnable = Runnable {
        if (!leftButtonHeld && !hadTwoFingers && !twoFingerGestureActive) {
            startLeftButtonDrag()
        }
    }

    /**
     * Types are "move", "down", "up" and "scroll". x and y are normalized, button 0 is left and 1
     * is right, and delta is ±120 for scroll and 0 otherwise.
     */
    var onInput: ((type: String, x: Double, y: Double, button: Int, delta: Int) -> Unit)? = null

    /**
     * The threshold is in dp, so a notch costs 44 px at density 2.
     */
    private val scrollNotchThreshold = 22f * resources.displayMetrics.density
    /**
     * This is compared with the distance of a single move event, not with the total gesture.
     */
    private val precisionSpeedThreshold = 10f * resources.displayMetrics.density

    /** Ajuste global: 1.35 = bem mais veloz que 1:1. */
    var mouseSensitivityFactor: Float = 1.35f

    private val cursorFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }
    private val cursorStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }
    private val cursorPath = Path()

    init {
        isClickable = true
        isFocusable = true
    }

    /**
     * Until the first frame arrives only black is drawn, and the cursor is never drawn without a
     * bitmap.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.BLACK)
        currentBitmap?.let { bitmap ->
            updateContentRect(bitmap.width, bitmap.height)
            canvas.drawBitmap(bitmap, null, dstRect, bitmapPaint)
            if (cursorVisible) {
                drawDefaultCursor(canvas, cursorViewX, cursorViewY)
            }
        }
    }

    /**
     * The destination is always the full view whatever the bitmap size. Normalized cursor
     * coordinates are therefore plain fractions of the view, and the aspect ratio is not kept. The
     * coercion keeps the rect non-empty before layout.
     */
    private fun updateContentRect(bitmapW: Int, bitmapH: Int) {
        val vw = width.toFloat().coerceAtLeast(1f)
        val vh = height.toFloat().coerceAtLeast(1f)
        // Imagem preenche o retângulo da view (sem letterbox).
        dstRect.set(0f, 0f, vw, vh)
    }

    /** Cursor padrão desenhado na tela (seta branca com contorno preto). */
    private fun drawDefaultCursor(canvas: Canvas, x: Float, y: Float) {
        // The arrow's tip sits exactly at (x, y), so the hotspot matches the normalized position.
        // The offsets are raw pixels, not dp.
        cursorPath.reset()
        cursorPath.moveTo(x, y)
        cursorPath.lineTo(x, y + 28f)
        cursorPath.lineTo(x + 8f, y + 22f)
        cursorPath.lineTo(x + 14f, y + 34f)
        cursorPath.lineTo(x + 18f, y + 32f)
        cursorPath.lineTo(x + 12f, y + 20f)
        cursorPath.lineTo(x + 22f, y + 20f)
        cursorPath.close()
        // The fill is drawn before the stroke so the black outline stays on top.
        canvas.drawPath(cursorPath, cursorFillPaint)
        canvas.drawPath(cursorPath, cursorStrokePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                leftButtonHeld = false
                twoFingerGestureActive = false
                hadTwoFingers = false
                twoFingerMoved = false
                scrollAccumulator = 0f
                downX = event.x
                downY = event.y
                lastTouchX = event.x
                lastTouchY = event.y
                ensureCursorInitialized()
                cursorVisible = true
                invalidate()
                // The long press is armed on every first touch. Whether it fires depends on
                // cancellation in MOVE, POINTER_DOWN and UP.
                scheduleLongPressDetection()
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                cancelLongPressDetection()
                // Only the arrival of the second pointer starts a two-finger gesture. A third
                // pointer just cancels the long press.
                if (event.pointerCount == 2) {
                    dragging = false
                    scrollAccumulator = 0f
                    twoFingerGestureActive = true
                    hadTwoFingers = true
                    twoFingerMoved = false
                    twoFingerStartTime = event.eventTime
                    updateTwoFingerCentroid(event)
                    twoFingerStartX = twoFingerCentroidX
                    twoFingerStartY = twoFingerCentroidY
                    tapWaitingForDouble = false
                    // Impede o pai / gestos do sistema de roubarem o movimento.
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                return true
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // pointerCount still includes the pointer being lifted, so one is subtracted from
                // it.
                val remaining = event.pointerCount - 1
                if (remaining < 2) {
                    twoFingerGestureActive = false
                    scrollAccumulator = 0f
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount >= 2 && twoFingerGestureActive) {
                    val cx = centroidX(event)
                    val cy = centroidY(event)
                    val moveSinceDown = hypot(cx - twoFingerStartX, cy - twoFingerStartY)
                    // Half the slop is the limit that separates a two-finger tap (right click)
                    // from a scroll.
                    if (moveSinceDown > touchSlop * 0.5f) {
                        twoFingerMoved = true
                    }
                    // The delta is measured from the previous MOVE, not from the start, so
                    // scrolling is incremental.
                    sendScrollFromTwoFingerDrag(deltaViewY = cy - twoFingerCentroidY)
                    twoFingerCentroidX = cx
                    twoFingerCentroidY = cy
                    return true
                }
                // Só um dedo move o cursor; o dedo que sobra de um gesto de dois dedos não o move.
                if (event.pointerCount != 1 || twoFingerGestureActive || hadTwoFingers) {
                    return true
                }
                val x = event.x
                val y = event.y
                val deltaX = x - lastTouchX
                val deltaY = y - lastTouchY
                // Distance from the down point decides isMoving. Motion inside the slop circle is
                // dropped rather than accumulated, because lastTouchX/Y advance anyway.
                val moveDistance = hypot(x - downX, y - downY)
                val isMoving = moveDistance > touchSlop

                if (!leftButtonHeld && !dragging && isMoving) {
                    cancelLongPressDetection()
                    dragging = true
                }

                if (isMoving || dragging || leftButtonHeld) {
                    moveCursorRelative(deltaX, deltaY)
                }
                lastTouchX = x
                lastTouchY = y
                return true
            }
            // Any pending move is flushed first so clicks land at the final position. The order
            // below gives priority to releasing a drag, then a right click, then a tap.
            MotionEvent.ACTION_UP -> {
                cancelLongPressDetection()
                flushPendingMove()
                parent?.requestDisallowInterceptTouchEvent(false)
                when {
                    leftButtonHeld -> endLeftButtonDrag()
                    // Example: two fingers resting for 300 ms with the centroid moving less than
                    // half the slop gives a right click. The same touch lasting 500 ms sends
                    // nothing.
                    hadTwoFingers && !twoFingerMoved &&
                        (event.eventTime - twoFingerStartTime) <= TWO_FINGER_TAP_TIMEOUT_MS -> {
                        sendRightClickAtCursor()
                    }
                    // A one-finger gesture that crossed the slop (dragging) ends without a click.
                    !dragging && !hadTwoFingers -> handleTouchpadTap()
                }
                twoFingerGestureActive = false
                hadTwoFingers = false
                dragging = false
                scrollAccumulator = 0f
                return true
            }
            // A held button is released here so the remote is not left with the left button down.
            MotionEvent.ACTION_CANCEL -> {
                cancelLongPressDetection()
                flushPendingMove()
                if (leftButtonHeld) {
                    endLeftButtonDrag()
                }
                twoFingerGestureActive = false
                hadTwoFingers = false
                twoFingerMoved = false
                dragging = false
                scrollAccumulator = 0f
                return true
            }
        }
        return true
    }

    /** Gestos tipo touchpad: um toque = clique; dois toques rápidos = clique duplo. */
    private fun handleTouchpadTap() {
        val now = System.currentTimeMillis()
        if (tapWaitingForDouble && (now - lastTapUpTime) <= doubleTapTimeout) {
            sendLeftClickAtCursor()
            tapWaitingForDouble = false
            lastTapUpTime = 0L
            return
        }

        sendLeftClickAtCursor()
        lastTapUpTime = now
        tapWaitingForDouble = true
    }

    /**
     * Example with the view 1000 px wide and density 2, so the speed threshold is 20 px. A 20 px
     * step gives gain 1.35 and normX increases by 0.027. A 5 px step gives gain 1.35×0.45 =
     * 0.6075, so the increase is only about 0.003.
     */
    private fun moveCursorRelative(deltaViewX: Float, deltaViewY: Float) {
        ensureCursorInitialized()
        currentBitmap?.let { bitmap -> updateContentRect(bitmap.width, bitmap.height) }
        val cw = dstRect.width().coerceAtLeast(1f)
        val ch = dstRect.height().coerceAtLeast(1f)
        val distance = hypot(deltaViewX, deltaViewY)

        // Movimentos lentos = escala menor (preciso); movimentos rápidos = escala ~1 (segue o dedo).
        val speedScale = if (leftButtonHeld || distance >= precisionSpeedThreshold) {
            1f
        } else {
            PRECISION_SCALE
        }
        val gain = mouseSensitivityFactor.coerceAtLeast(0.1f) * speedScale

        // Movimento relativo do trackpad no espaço normalizado do remoto.
        cursorNormX = (cursorNormX + deltaViewX / cw * gain).coerceIn(0.0, 1.0)
        cursorNormY = (cursorNormY + deltaViewY / ch * gain).coerceIn(0.0, 1.0)
        syncViewCursorFromNorm()
        cursorVisible = true

        // Durante arrastar (esquerda segurada), envie imediatamente para o remoto seguir o cursor.
        if (leftButtonHeld) {
            flushPendingMove()
            sendMoveToRemote()
        } else {
            scheduleMoveToRemote()
        }
        invalidate()
    }

    /**
     * Controls whether the cursor is drawn; a touch, click or drag sets it.
     */
    private var cursorVisible = false

    /**
     * Runs once, and only after layout gives a non-zero size. It centres the cursor and announces
     * that position to the remote. Before then, inputs use the default 0.5, 0.5.
     */
    private fun ensureCursorInitialized() {
        if (!cursorInitialized && width > 0 && height > 0) {
            cursorNormX = 0.5
            cursorNormY = 0.5
            cursorInitialized = true
            syncViewCursorFromNorm()
            cursorVisible = true
            sendMoveToRemote()
        }
    }

    /**
     * The fallback applies while dstRect is still empty, before any frame arrives. Example: in a
     * 1080×2000 view, norm 0.5 gives (540, 1000).
     */
    private fun syncViewCursorFromNorm() {
        currentBitmap?.let { bitmap -> updateContentRect(bitmap.width, bitmap.height) }
        if (dstRect.width() <= 0f || dstRect.height() <= 0f) {
            cursorViewX = (width * cursorNormX).toFloat()
            cursorViewY = (height * cursorNormY).toFloat()
        } else {
            cursorViewX = dstRect.left + (cursorNormX * dstRect.width()).toFloat()
            cursorViewY = dstRect.top + (cursorNormY * dstRect.height()).toFloat()
        }
    }

    private fun sendMoveToRemote() {
        onInput?.invoke("move", cursorNormX, cursorNormY, 0, 0)
    }

    /**
     * Uses the main looper, so the throttled send runs on the same thread as touch handling.
     */
    private val moveHandler = Handler(Looper.getMainLooper())

    private var moveEventPending = false
    private var discardedMoveEvents = 0
    private val sendMoveRunnable = Runnable {
        moveEventPending = false
        discardedMoveEvents = 0
        sendMoveToRemote()
    }

    /**
     * Example trace: the first call posts with a 16 ms delay. The second and third calls within
     * that window repost it, with discard counts 1 and 2. The fourth call exceeds the limit and
     * sends at once. During fast continuous motion, a move therefore goes out at least every
     * fourth event. When motion stops, the last one fires after 16 ms.
     */
    private fun scheduleMoveToRemote() {
        // Throttle sem descartar indefinidamente: após alguns descartes, envia na hora.
        if (moveEventPending) {
            moveHandler.removeCallbacks(sendMoveRunnable)
            discardedMoveEvents++
        } else {
            discardedMoveEvents = 0
        }
        if (discardedMoveEvents > MAX_DISCARDED_MOVE_EVENTS) {
            moveHandler.removeCallbacks(sendMoveRunnable)
            moveEventPending = false
            discardedMoveEvents = 0
            sendMoveToRemote()
            return
        }
        moveEventPending = true
        moveHandler.postDelayed(sendMoveRunnable, SEND_MOVE_TIMEOUT_MS)
    }

    /**
     * The callback is always removed, but a move is sent only if one was actually waiting.
     */
    private fun flushPendingMove() {
        moveHandler.removeCallbacks(sendMoveRunnable)
        if (moveEventPending) {
            moveEventPending = false
            discardedMoveEvents = 0
            sendMoveToRemote()
        }
    }

    /**
     * Sends an explicit move, then down and up with button 0, all at the same coordinates. The
     * earlier flush ensures no delayed move arrives after the click.
     */
    private fun sendLeftClickAtCursor() {
        ensureCursorInitialized()
        flushPendingMove()
        cursorVisible = true
        onInput?.invoke("move", cursorNormX, cursorNormY, 0, 0)
        onInput?.invoke("down", cursorNormX, cursorNormY, 0, 0)
        onInput?.invoke("up", cursorNormX, cursorNormY, 0, 0)
        invalidate()
    }

    /** Clique direito no touchpad imaginário (2 dedos). */
    private fun sendRightClickAtCursor() {
        ensureCursorInitialized()
        flushPendingMove()
        cursorVisible = true
        onInput?.invoke("move", cursorNormX, cursorNormY, 0, 0)
        onInput?.invoke("down", cursorNormX, cursorNormY, 1, 0)
        onInput?.invoke("up", cursorNormX, cursorNormY, 1, 0)
        invalidate()
    }

    /**
     * Cancels first so that at most one long-press callback is pending.
     */
    private fun scheduleLongPressDetection() {
        cancelLongPressDetection()
        postDelayed(longPressRunnable, longPressTimeout)
    }

    private fun cancelLongPressDetection() {
        removeCallbacks(longPressRunnable)
    }

    /**
     * Sends "down" with no "up"; endLeftButtonDrag sends the release on UP or CANCEL. Clearing
     * tapWaitingForDouble keeps a drag from pairing with an earlier tap.
     */
    private fun startLeftButtonDrag() {
        ensureCursorInitialized()
        leftButtonHeld = true
        tapWaitingForDouble = false
        dragging = true
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
        flushPendingMove()
        cursorVisible = true
        onInput?.invoke("move", cursorNormX, cursorNormY, 0, 0)
        onInput?.invoke("down", cursorNormX, cursorNormY, 0, 0)
        invalidate()
    }

    /**
     * The guard makes repeated calls harmless, so UP and CANCEL never send two releases.
     */
    private fun endLeftButtonDrag() {
        if (!leftButtonHeld) return
        onInput?.invoke("up", cursorNormX, cursorNormY, 0, 0)
        leftButtonHeld = false
        invalidate()
    }

    /**
     * Sends at most one notch per event and carries the remainder forward. Example with a 44 px
     * threshold: an accumulated 100 px sends one +120 notch and leaves 56 px. Downward finger
     * motion (positive y) gives +120.
     */
    private fun sendScrollFromTwoFingerDrag(deltaViewY: Float) {
        if (deltaViewY.absoluteValue < 0.25f) return
        ensureCursorInitialized()
        scrollAccumulator += deltaViewY
        // Cada limiar acumulado envia um passo de rolagem (120).
        if (scrollAccumulator >= scrollNotchThreshold) {
            onInput?.invoke("scroll", cursorNormX, cursorNormY, 0, 120)
            scrollAccumulator -= scrollNotchThreshold
        } else if (scrollAccumulator <= -scrollNotchThreshold) {
            onInput?.invoke("scroll", cursorNormX, cursorNormY, 0, -120)
            scrollAccumulator += scrollNotchThreshold
        }
    }

    /**
     * Holds the centroid from the previous MOVE, not from where the gesture started.
     */
    private var twoFingerCentroidX = 0f
    private var twoFingerCentroidY = 0f

    /** The centroid where the two-finger gesture began; a tap is told from a scroll by it. */
    private var twoFingerStartX = 0f
    private var twoFingerStartY = 0f

    private fun updateTwoFingerCentroid(event: MotionEvent) {
        twoFingerCentroidX = centroidX(event)
        twoFingerCentroidY = centroidY(event)
    }

    /**
     * Only pointer indices 0 and 1 are used, so extra fingers are ignored.
     */
    private fun centroidX(event: MotionEvent): Float =
        (event.getX(0) + event.getX(1)) / 2f

    private fun centroidY(event: MotionEvent): Float =
        (event.getY(0) + event.getY(1)) / 2f

    /**
     * The normalized position is kept and only the pixel position is recomputed, so the cursor
     * stays on the same remote spot after a resize.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (cursorInitialized) {
            syncViewCursorFromNorm()
        }
        invalidate()
    }

    /**
     * Pending callbacks are removed so none run after detach. A throttled move still waiting is
     * dropped, not sent.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        cancelLongPressDetection()
        moveHandler.removeCallbacks(sendMoveRunnable)
        currentBitmap?.recycle()
        currentBitmap = null
    }

    /**
     * A bounds-only decode reads the size first. The sample then doubles until both sides fit
     * within 4096 px, for example 9000×3000 becomes sample 4 and 2250×750.
     */
    fun updateFrame(width: Int, height: Int, jpeg: ByteArray) {
        // Reduz por potências de 2 até caber em 4096 px por lado.
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opts)
        var sample = 1
        val maxEdge = 4096
        while (opts.outWidth / sample > maxEdge || opts.outHeight / sample > maxEdge) {
            sample *= 2
        }
        val finalOpts = BitmapFactory.Options().apply {
            inSampleSize = sample
        }
        // A failed decode returns early and keeps showing the previous frame.
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, finalOpts) ?: return
        // The old bitmap is recycled only after the new one has decoded successfully.
        currentBitmap?.recycle()
        currentBitmap = bitmap
        ensureCursorInitialized()
        // The redraw is requested through post, so it happens on the view's UI thread.
        post { invalidate() }
    }
}
