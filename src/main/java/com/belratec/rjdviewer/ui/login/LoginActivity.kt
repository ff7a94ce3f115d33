/*
 * Hosts the login screen, where a bottom navigation bar switches one fragment container between
 * the connections list and the connect form. Fragments ask for a tab change through the two
 * LoginNavigator methods, which select the menu item and then show the fragment. Existing
 * fragments are looked up again by tag, so an instance already in the FragmentManager is reused
 * instead of being created again. onCreate inflates the binding before any setup call, because
 * every setup call uses it. The view model supplies snackbar messages, the dark-mode setting and a
 * one-shot connect event that starts the session activity.
 */
package com.belratec.rjdviewer.ui.login

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.fragment.app.commit
import com.google.android.material.snackbar.Snackbar
import com.belratec.rjdviewer.R
import com.belratec.rjdviewer.RJDViewerApplication
import com.belratec.rjdviewer.data.model.SavedConnection
import com.belratec.rjdviewer.databinding.ActivityLoginBinding
import com.belratec.rjdviewer.ui.session.SessionActivity
import com.belratec.rjdviewer.ui.settings.SettingsActivity
import com.belratec.rjdviewer.util.ThemeHelper

/**
 * Host (casca) da tela de login. Fica leve de proposito: conecta a
 * BottomNavigationView e o FragmentContainer — o conteudo real
 * (conexoes / conectar) vive nos Fragments abaixo.
 */
class LoginActivity : AppCompatActivity(), LoginNavigator {

    /**
     * Fragments are tagged so that showConnectionsFragment and showConnectFragment can find the
     * current instance with findFragmentByTag.
     */
    companion object {
        private const val TAG_CONNECTIONS = "connections"
        private const val TAG_CONNECT = "connect"
    }

    private lateinit var binding: ActivityLoginBinding

    /**
     * The cast throws ClassCastException if the process runs with a different Application class.
     */
    private val app get() = application as RJDViewerApplication

    /**
     * The view model is created lazily on first access, in observeViewModel, after the application
     * object is available.
     */
    private val viewModel: LoginViewModel by viewModels {
        LoginViewModel.Factory(
            app.settingsRepository,
            app.connectionRepository
        )
    }

    // ---------------------------------------------------------------- Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On recreation the FragmentManager restores the fragment itself, and replacing it here
        // would throw away its restored state.
        if (savedInstanceState == null) {
            // Sempre abre na aba "Conexoes" por padrao.
            supportFragmentManager.commit {
                replace(R.id.fragmentContainer, ConnectionsFragment(), TAG_CONNECTIONS)
            }
        }

        setupBottomNav(savedInstanceState)
        setupImeInsets()
        setupListeners()
        observeViewModel()
    }

    // ---------------------------------------------------------------------- LoginNavigator

    override fun openConnectTab(form: SavedConnection?) {
        // Setting selectedItemId can run the item listener, which shows the form empty. The direct
        // call after it fills the form with form, so the caller's data is applied last.
        binding.bottomNav.selectedItemId = R.id.nav_connect
        showConnectFragment(form)
    }

    override fun openConnectionsTab() {
        binding.bottomNav.selectedItemId = R.id.nav_connections
        showConnectionsFragment()
    }

    // ---------------------------------------------------------------- Navegacao por abas

    private fun setupBottomNav(savedInstanceState: Bundle?) {
        // Returning true marks the item as selected, and false leaves the selection unchanged.
        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_connections -> {
                    showConnectionsFragment()
                    true
                }
                R.id.nav_connect -> {
                    // Ao chegar pelo menu (e nao por "editar conexao"), abre
                    // o formulario sem dados de uma conexao.
                    showConnectFragment(null)
                    true
                }
                else -> false
            }
        }
        // Entrada padrao: aba "Conexoes". After a recreation the view restores the selected tab
        // and the FragmentManager its fragment, so neither is replaced here.
        if (savedInstanceState == null) binding.bottomNav.selectedItemId = R.id.nav_connections
    }

    /**
     * Esconde a BottomNavigationView enquanto o teclado virtual esta aberto
     * e a mostra de novo quando ele fecha.
     */
    private fun setupImeInsets() {
        // Insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            binding.bottomNav.isVisible = !imeVisible
            insets
        }
    }

    private fun showConnectionsFragment() {
        val existing = supportFragmentManager.findFragmentByTag(TAG_CONNECTIONS) as? ConnectionsFragment
        // There are three cases. If no tagged instance exists, a new one is created. If one exists
        // but is not in the container, it is put back. If it is already shown, nothing is
        // committed.
        if (existing == null) {
            val fragment = ConnectionsFragment()
            supportFragmentManager.commit {
                // setReorderingAllowed lets the FragmentManager optimize the operations in the
                // transaction.
                setReorderingAllowed(true)
                replace(R.id.fragmentContainer, fragment, TAG_CONNECTIONS)
            }
        } else if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) !is ConnectionsFragment) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                replace(R.id.fragmentContainer, existing, TAG_CONNECTIONS)
            }
        }
    }

    private fun showConnectFragment(form: SavedConnection?) {
        // var is needed because a new fragment is assigned when none is found. fillForm below is
        // then called on whichever instance is in use.
        var fragment = supportFragmentManager.findFragmentByTag(TAG_CONNECT) as? ConnectFragment
        if (fragment == null) {
            fragment = ConnectFragment()
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                replace(R.id.fragmentContainer, fragment, TAG_CONNECT)
            }
        } else if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) !is ConnectFragment) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                replace(R.id.fragmentContainer, fragment, TAG_CONNECT)
            }
        }
        // Garante que replace/commit foi executado antes de preencher o form
        // (os campos ja precisam existir na view hierarchy do Fragment).
        supportFragmentManager.executePendingTransactions()
        fragment.fillForm(form)
    }

    private fun setupListeners() {
        // Abre a tela de configuracoes.
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
            // The animation applies to the transition into SettingsActivity just started.
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        }
    }

    private fun observeViewModel() {
        viewModel.message.observe(this) { msg ->
            msg ?: return@observe
            Snackbar.make(binding.root, msg, Snackbar.LENGTH_SHORT).show()
            viewModel.consumeMessage()
        }
        viewModel.settings.observe(this) { settings ->
            ThemeHelper.applyDarkMode(settings?.darkMode ?: false)
        }
        viewModel.connectEvent.observe(this) { launch ->
            launch ?: return@observe
            // The event is consumed before the session starts, so coming back to this screen does
            // not launch the session again from the stale value.
            viewModel.consumeConnectEvent()
            val intent = Intent(this, SessionActivity::class.java).apply {
                putExtra(SessionActivity.EXTRA_SERVER_URL, launch.serverUrl)
                putExtra(SessionActivity.EXTRA_AUTH_TOKEN, launch.authToken)
                putExtra(SessionActivity.EXTRA_SESSION_ID, launch.sessionId)
                putExtra(SessionActivity.EXTRA_HOST_NAME, launch.hostName)
                putExtra(SessionActivity.EXTRA_CLIENT_ID, launch.clientId)
            }
            startActivity(intent)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }
}
