/*
 * Runs a remote-screen session on top of SessionViewModel. Touch input from the remote surface and
 * key events from three virtual keyboards go to the view model, and the frames and status text it
 * emits are drawn back into the views. onCreate inflates the binding first, then applies the
 * window mode, wires the surface and keyboards, starts observing, and only then calls
 * viewModel.start. The bottom black bar is resized from the navigation-bar insets. Pressing back
 * asks for confirmation before the session is stopped.
 */
package com.belratec.rjdviewer.ui.session

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.databinding.ActivitySessionBinding
import com.belratec.rjdviewer.ui.settings.LandscapeKeyboardSizing
import com.belratec.rjdviewer.ui.view.KeyboardModifierState
import com.belratec.rjdviewer.ui.view.KeyboardSymbolState
import com.belratec.rjdviewer.ui.view.VirtualKeyboardView
import kotlinx.coroutines.launch

/**
 * Tela da sessão remota: superfície com a imagem remota e os três teclados
 * virtuais, que compartilham o mesmo estado de modificadores (ao ativar Shift
 * em um, os outros também refletem).
 */
class SessionActivity : AppCompatActivity() {

    /**
     * Intent keys read by the view-model factory below; the caller must set them under exactly
     * these names.
     */
    companion object {
        const val EXTRA_SERVER_URL = "extra_server_url"
        const val EXTRA_AUTH_TOKEN = "extra_auth_token"
        const val EXTRA_SESSION_ID = "extra_session_id"
        const val EXTRA_HOST_NAME = "extra_host_name"
        const val EXTRA_CLIENT_ID = "extra_client_id"
    }

    /**
     * The public getter has a private setter, and the value is assigned in onCreate, so reading it
     * any earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivitySessionBinding
        private set

    /**
     * viewModels builds this lazily on first access and keeps it across configuration changes, so
     * the extras are read only once. Any missing extra reaches the factory as an empty string
     * rather than null.
     */
    private val viewModel: SessionViewModel by viewModels {
        SessionViewModel.Factory(
            intent.getStringExtra(EXTRA_SERVER_URL).orEmpty(),
            intent.getStringExtra(EXTRA_AUTH_TOKEN).orEmpty(),
            intent.getStringExtra(EXTRA_SESSION_ID).orEmpty(),
            intent.getStringExtra(EXTRA_HOST_NAME).orEmpty(),
            intent.getStringExtra(EXTRA_CLIENT_ID).orEmpty(),
        )
    }

    /**
     * One instance is handed to all three keyboards, so a modifier toggled on one keyboard is seen
     * by the other two.
     */
    private val keyboardModifiers = KeyboardModifierState()
    private val keyboardSymbols = KeyboardSymbolState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Locks the screen to portrait, which matches the portrait-only scale applied to the main
        // keyboard.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        binding = ActivitySessionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        applyWindowMode()
        setupSurface()
        setupKeyboards()
        observeViewModel()

        // Registered against this activity's lifecycle and always enabled, so back never closes
        // the screen directly and always goes through the dialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = confirmDisconnect()
        })

        viewModel.start()
    }

    override fun onResume() {
        super.onResume()
        // Runs the window setup again so the status bar is hidden once more after returning to the
        // screen.
        applyWindowMode()
    }

    private fun applyWindowMode() {
        // Permite que o conteúdo se estenda pela área de recorte (notch) nas bordas curtas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding.sessionRoot.fitsSystemWindows = false

        // Only the status bar is hidden. The navigation bar stays visible, which is why its inset
        // is added to the bottom bar's height below.
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.statusBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // A faixa preta de baixo cobre a barra de navegação mais uma folga;
        // ajustamos a ALTURA da faixa, não o padding do root.
        ViewCompat.setOnApplyWindowInsetsListener(binding.sessionRoot) { _, insets ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val params = binding.bottomBlackBar.layoutParams as ViewGroup.MarginLayoutParams
            // For example, a 16px dimension with a 48px navigation-bar bottom inset gives a 64px
            // bar.
            params.height = resources.getDimensionPixelSize(R.dimen.keyboard_bottom_inset) + navBars.bottom
            binding.bottomBlackBar.layoutParams = params
            binding.bottomBlackBar.requestLayout()
            // Returns the insets unconsumed so child views still receive them.
            insets
        }
        // Triggers the listener right away instead of waiting for the next inset change.
        ViewCompat.requestApplyInsets(binding.sessionRoot)
    }

    private fun setupSurface() {
        // The callback's values go to the view model unchanged.
        binding.remoteSurface.onInput = { type, normX, normY, button, wheelDelta ->
            viewModel.sendInput(type, normX, normY, button, wheelDelta)
        }
    }

    private fun setupKeyboards() {
        // Um listener único servindo os três teclados.
        val listener = object : VirtualKeyboardView.KeyListener {
            override fun onKeyScanCode(scanCode: Int, down: Boolean) {
                viewModel.onKeyScanCode(scanCode, down)
            }

            override fun onKeyChar(c: Char) {
                viewModel.onKeyChar(c)
            }

            override fun onKeyCombo(vararg scanCodes: Int) {
                viewModel.onKeyCombo(*scanCodes)
            }
        }

        for (keyboard in listOf(binding.virtualKeyboard, binding.keyboardLeft, binding.keyboardRight)) {
            // Compartilha o estado de modificadores entre todos os teclados —
            // um clique em "Shift" em qualquer um aparece em todos.
            keyboard.setModifierState(keyboardModifiers)
            keyboard.setSymbolState(keyboardSymbols)
            keyboard.setKeyListener(listener)
            keyboard.setSoundEnabled(true)
        }

        // Escala (em %) do teclado principal em retrato.
        binding.virtualKeyboard.applyPortraitScale(LandscapeKeyboardSizing.DEFAULT_PORTRAIT_SCALE)
    }

    private fun observeViewModel() {
        lifecycleScope.launch {
            // Collectors stop when the activity drops below STARTED and restart when it returns.
            // Each flow gets its own launch because collect suspends and would block any flows
            // after it.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch {
                    viewModel.frames.collect { frame ->
                        hideLoadingOverlay()
                        binding.remoteSurface.updateFrame(frame.width, frame.height, frame.jpeg)
                    }
                }
                launch {
                    // This is an exact string match, so it only works while the view model emits
                    // this same text.
                    viewModel.status.collect { status ->
                        binding.tvStatus.text = status
                        // Também tira o "loading" quando a sessão já está "Recebendo".
                        if (status == "Recebendo tela…") hideLoadingOverlay()
                    }
                }
                launch {
                    // Any emission at all closes the screen.
                    viewModel.finished.collect { finish() }
                }
            }
        }
    }

    private fun hideLoadingOverlay() {
        // Once the overlay is GONE, later frames and status updates return here and do nothing.
        if (binding.overlayLoading.visibility != View.VISIBLE) return
        binding.overlayLoading.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction {
                binding.overlayLoading.visibility = View.GONE
                // Restores full opacity so the overlay appears opaque if it is ever shown again.
                binding.overlayLoading.alpha = 1f
            }
            .start()
    }

    private fun confirmDisconnect() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_disconnect_title)
            .setMessage(R.string.dialog_disconnect_message)
            .setPositiveButton(R.string.btn_disconnect) { _, _ ->
                viewModel.stop()
                // The session is stopped before the activity finishes. Cancel just dismisses the
                // dialog.
                finish()
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }
}
