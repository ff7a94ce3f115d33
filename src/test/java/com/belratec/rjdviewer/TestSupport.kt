package com.belratec.rjdviewer

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.datastore.preferences.core.edit
import com.belratec.rjdviewer.data.local.dataStore
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import stubserver.StubServer
import java.time.Duration

/** Shared by the tests: the stand-in server, a clean preferences store, and waiting with the main looper. */
object TestSupport {
    /** One stand-in server (stubs/) for the whole run, on free ports, with its two default PCs. */
    val server: StubServer by lazy { StubServer.start(StubServer.Options.ephemeral()) }

    const val ACCEPTING_PC = "123-456-789"
    const val REFUSING_PC = "987-654-321"

    val app: RJDViewerApplication get() = RuntimeEnvironment.getApplication() as RJDViewerApplication

    /** The preferences DataStore is one per process, so each test starts by emptying it. */
    fun clearStore() = runBlocking { app.dataStore.edit { it.clear() } }

    /** Runs the main looper (and its clock) along with real time until [done] holds. */
    fun waitFor(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** The views of [root] and below, shown ones only. */
    fun views(root: View): List<View> = if (!root.isShown) emptyList() else
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View): List<String> = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * The shown view whose text is [text], on the dialog on top if there is one, else on
     * [activity]; or the view around it that takes the touch, as a finger on that text would.
     */
    fun byText(activity: Activity, text: String): View {
        var view = views(dialog()?.window?.decorView ?: activity.window.decorView).first { (it as? TextView)?.text?.toString() == text }
        while (!view.isClickable && !view.isLongClickable && view.parent is View) view = view.parent as View
        return view
    }

    fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }

    /** Advances the main looper's clock by [millis] at once (delays and timeouts on Dispatchers.Main). */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/**
 * Holds each Snackbar that the app shows (robolectric.properties registers it). The Snackbar
 * manager keeps only a weak reference to one waiting behind another, and a busy test JVM may
 * collect it before its turn; on a phone that window is too short to matter.
 */
@Implements(Snackbar::class)
class KeptSnackbars {
    @RealObject
    private lateinit var real: Snackbar

    @Implementation
    fun show() {
        kept += real
        reflector(Shows::class.java, real).show()
    }

    @ForType(Snackbar::class)
    interface Shows {
        @Direct
        fun show()
    }

    companion object {
        private val kept = mutableListOf<Snackbar>()

        @Resetter
        @JvmStatic
        fun reset() = kept.clear()
    }
}
