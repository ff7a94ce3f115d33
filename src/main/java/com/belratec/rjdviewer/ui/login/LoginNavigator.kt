package com.belratec.rjdviewer.ui.login

import com.belratec.rjdviewer.data.model.SavedConnection

/**
 * Navegacao ENTRE as abas internas da tela de login (Conexoes <-> Conectar) —
 * os Fragments nao manipulam a BottomNavigationView diretamente, nao conhecem
 * ids de menu.
 */
interface LoginNavigator {
    /** Abre a aba "Conectar"; com [form], preenche os campos para edicao/continuacao. */
    fun openConnectTab(form: SavedConnection? = null)

    /** Volta para a aba "Conexoes". */
    fun openConnectionsTab()
}
