package com.belratec.rjdviewer.start

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Checkable
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.RJDViewerApplication
import com.belratec.rjdviewer.data.model.AppSettings
import com.belratec.rjdviewer.ui.login.LoginActivity
import com.belratec.rjdviewer.ui.view.VirtualKeyboardView
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start of the app on this machine, where Robolectric is its host: starts the stand-in server
 * of stubs/ (unless -Dserver names another), runs RJDViewerApplication with LoginActivity started
 * as the launcher and its server setting pointed at that server, prints what the screen holds,
 * then reads commands on standard input (one a line, see [HELP]) and acts on the screen as a user
 * would. Activities that the app starts are started in turn, and finished ones closed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = RJDViewerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val instances = mutableMapOf<ActivityController<out Activity>, Activity>()
    private val top get() = stack.last().get()

    @Test
    fun run() {
        val server = System.getProperty("server") ?: StubServer.start(StubServer.Options()).baseUrl()
        println("Servidor: $server")
        val app = RuntimeEnvironment.getApplication() as RJDViewerApplication
        runBlocking { app.settingsRepository.saveSettings(AppSettings(serverUrl = server)) }
        stack.add(Robolectric.buildActivity(LoginActivity::class.java).setup())
        settle(1000)
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty() || line.startsWith("#")) continue
            println(line)
            val (command, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            try {
                if (command == "quit") break
                act(command, rest)
            } catch (e: Exception) {
                println("! ${e.message}")
            }
        }
        stack.reversed().forEach { it.pause().stop().destroy() }
    }

    private fun act(command: String, rest: String) {
        when (command) {
            "show" -> show()
            "tap" -> find(rest).performClick()
            "hold" -> find(rest).performLongClick()
            "type" -> {
                val (target, text) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                (find(target) as EditText).setText(text)
            }
            "pick" -> {
                val (target, text) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                val field = find(target) as AutoCompleteTextView
                val position = (0 until field.adapter.count).first { field.adapter.getItem(it).toString() == text }
                // What a tap on the item in the dropdown does.
                field.setText(text, false)
                field.onItemClickListener?.onItemClick(null, null, position, position.toLong())
            }
            "touch", "touch2" -> touch(rest, fingers = if (command == "touch2") 2 else 1)
            "screenshot" -> screenshot(rest)
            "dialog" -> clickInDialog(rest)
            "dialog-type" -> (findAll(dialog()!!.window!!.decorView).first { it is EditText } as EditText).setText(rest)
            // Back closes the dialog on top, if there is one, as on a device.
            "back" -> dialog()?.cancel() ?: (top as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "wait" -> settle((rest.toDouble() * 1000).toLong())
            else -> println(HELP)
        }
        settle(500)
        if (command != "show") show()
    }

    /** Lets real time and the main looper's clock run together, then follows started and finished activities. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            followActivities()
        } while (System.currentTimeMillis() < end)
    }

    private fun followActivities() {
        // Robolectric recreates an activity at once (on a theme change), so a finish() that the app
        // makes right after lands on the old instance; on a device it closes the screen, so here too.
        for (controller in stack) {
            val before = instances.put(controller, controller.get())
            if (before != null && before !== controller.get() && before.isFinishing) controller.get().finish()
        }
        val started: Intent? = shadowOf(top).nextStartedActivity
        if (started != null) {
            val type = Class.forName(started.component!!.className).asSubclass(Activity::class.java)
            stack.last().pause().stop()
            stack.add(Robolectric.buildActivity(type, started).setup())
        }
        while (stack.size > 0 && top.isFinishing) {
            stack.removeLast().pause().stop().destroy()
            if (stack.isEmpty()) {
                println("(o app fechou)")
                exitProcess(0)
            }
            stack.last().restart().resume()
        }
    }

    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    private fun root(): View = dialog()?.window?.decorView ?: top.window.decorView

    private fun findAll(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it)) } } ?: emptyList())

    /** A view by its id name (btnConnect) or by its text ("Geral"), the first shown. */
    private fun find(target: String): View {
        val views = findAll(root()).filter { it.isShown }
        val byId = views.firstOrNull { it.id != View.NO_ID && idName(it) == target }
        val named = views.filter { (it as? TextView)?.text?.toString() == target || it.contentDescription?.toString() == target }
        val view = byId ?: named.firstOrNull { it.isClickable } ?: named.firstOrNull() ?: error("nada com \"$target\" na tela")
        var clickable: View = view
        while (!clickable.isClickable && !clickable.isLongClickable && clickable.parent is View) clickable = clickable.parent as View
        return if (clickable.isClickable || clickable.isLongClickable) clickable else view
    }

    /**
     * A finger (or two, side by side) on ALVO at the first point, moving through the others, then
     * lifted; points are fractions of the view ("0.5,0.5"), and "pause" holds still for a second.
     */
    private fun touch(args: String, fingers: Int) {
        val words = args.split(" ").filter { it.isNotBlank() }
        val view = find(words[0])
        var time = SystemClock.uptimeMillis()
        var last = 0f to 0f
        fun send(action: Int, at: Pair<Float, Float>) {
            val count = if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) 1 else fingers
            val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it } }
            val coords = Array(count) { i ->
                MotionEvent.PointerCoords().apply { x = at.first + i * 80f; y = at.second }
            }
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            time += 16
            settle(16)
        }
        words.drop(1).forEachIndexed { index, word ->
            if (word == "pause") {
                settle(1000)
                time += 1000
                return@forEachIndexed
            }
            val (fx, fy) = word.split(",").map { it.toFloat() }
            val at = view.width * fx to view.height * fy
            when {
                index == 0 -> {
                    send(MotionEvent.ACTION_DOWN, at)
                    if (fingers == 2) send(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), at)
                }
                else -> send(MotionEvent.ACTION_MOVE, at)
            }
            last = at
        }
        if (fingers == 2) send(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), last)
        send(MotionEvent.ACTION_UP, last)
    }

    /** Saves what the screen shows (the dialog on top, if any) as a PNG file. */
    private fun screenshot(file: String) {
        val view = root()
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(tela salva em $file)")
    }

    private fun clickInDialog(text: String) {
        val shown = dialog() ?: error("nenhum diálogo aberto")
        val list = (shown as? AppCompatAlertDialog)?.listView ?: (shown as? AlertDialog)?.listView
        if (list != null) {
            val position = (0 until list.adapter.count).firstOrNull { list.adapter.getItem(it).toString() == text }
            if (position != null) {
                list.performItemClick(list.getChildAt(position), position, position.toLong())
                return
            }
        }
        find(text).performClick()
    }

    /** The id's name, for the app's own ids (those of its R.java) only. */
    private fun idName(view: View): String =
        runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("").takeIf { it in appIds }.orEmpty()

    private val appIds = R.id::class.java.fields.map { it.name }.toSet()

    /** Prints the screen (or the dialog on top of it): each shown view with an id or a text. */
    private fun show() {
        println("=== ${top.javaClass.simpleName}" + if (dialog() != null) " + diálogo" else "")
        fun walk(view: View, depth: Int) {
            if (!view.isShown) return
            val text = when (view) {
                is EditText -> "[${view.text}]" + (view.hint?.let { " ($it)" } ?: "")
                is TextView -> view.text.toString()
                else -> view.contentDescription?.toString().orEmpty()
            }.let { if (it.length > 60) it.take(60) + "…" else it }
            val id = if (view.id != View.NO_ID) idName(view) else ""
            val marks = listOfNotNull(
                "desativado".takeIf { !view.isEnabled },
                "marcado".takeIf { view is Checkable && view.isChecked || view.isSelected && idName(view).startsWith("nav_") },
            )
            var next = depth
            if (view is VirtualKeyboardView) {
                val keys = findAll(view).count { it.isShown && it.isClickable && it !is ViewGroup }
                println("  ".repeat(depth) + "$id: teclado ($keys teclas)")
                return
            }
            if (text.isNotBlank() || id.isNotBlank()) {
                println("  ".repeat(depth) + listOf(id, text).filter { it.isNotBlank() }.joinToString(": ") +
                    if (marks.isEmpty()) "" else " " + marks.joinToString(prefix = "(", postfix = ")"))
                next = depth + 1
            }
            (view as? ViewGroup)?.let { g -> (0 until g.childCount).forEach { walk(g.getChildAt(it), next) } }
        }
        walk(root(), 0)
    }

    companion object {
        const val HELP = "Comandos: show | tap ALVO | hold ALVO | type ALVO TEXTO | pick ALVO ITEM | " +
            "touch ALVO x,y [pause] [x,y ...] | touch2 ALVO x,y [x,y ...] | screenshot ARQUIVO.png | " +
            "dialog TEXTO | dialog-type TEXTO | back | wait SEGUNDOS | quit (ALVO: id da view ou texto)"

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
