package br.com.elvidex.file_sync.ui;

import com.formdev.flatlaf.FlatDarculaLaf;

/**
 * Centraliza a aplicação do tema Look-and-Feel da interface.
 */
public final class GerenciadorTemas {

    private GerenciadorTemas() {
    }

    public static void aplicarTemaPadrao() {
        // Must run before any Swing component is created for the theme to apply to it.
        FlatDarculaLaf.setup();
    }
}
