/*
 * Builds the application's main Swing window as a Spring bean. The synchronization panel fills the
 * content area, a single Settings menu offers token replacement, and closing the window hands
 * shutdown to the application's shutdown component. Token replacement gives DialogoToken callbacks
 * that load a listing in the background and, only when that load succeeds, store the token and
 * push the new data into the panel.
 */
package br.com.elvidex.file_sync.ui;

import br.com.elvidex.file_sync.EncerradorAplicacao;
import br.com.elvidex.file_sync.marca.ArmazenamentoMarca;
import br.com.elvidex.file_sync.token.ArmazenamentoToken;
import br.com.elvidex.file_sync.ui.sincronizacao.PainelSincronizacao;

import com.formdev.flatlaf.extras.FlatInspector;

import jakarta.annotation.PreDestroy;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.springframework.stereotype.Component;

@Component
public class JanelaPrincipal extends JFrame {

    private final PainelSincronizacao painelSincronizacao;
    private final ArmazenamentoToken armazenamentoToken;
    private final ArmazenamentoMarca armazenamentoMarca;
    private final CarregadorListagem carregadorListagem;
    private final VerificadorConexao verificadorConexao;

    public JanelaPrincipal(PainelSincronizacao painelSincronizacao, ArmazenamentoToken armazenamentoToken,
            ArmazenamentoMarca armazenamentoMarca,
            CarregadorListagem carregadorListagem, VerificadorConexao verificadorConexao,
            EncerradorAplicacao encerrador) {
        super("File Sync");
        this.painelSincronizacao = painelSincronizacao;
        this.armazenamentoToken = armazenamentoToken;
        this.armazenamentoMarca = armazenamentoMarca;
        this.carregadorListagem = carregadorListagem;
        this.verificadorConexao = verificadorConexao;

        // DISPOSE_ON_CLOSE rather than EXIT_ON_CLOSE: closing releases the frame and fires
        // windowClosed, so shutdown goes through the encerrador instead of an immediate
        // System.exit.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                encerrador.encerrar();
            }
        });
        setJMenuBar(criarMenu());
        setContentPane(painelSincronizacao);
        Dimension minimoPainel = painelSincronizacao.getMinimumSize();
        // The frame's minimum size also covers the menu bar and window borders, so the panel's
        // minimum height is padded by 70 pixels while its width is used as is.
        setMinimumSize(new Dimension(minimoPainel.width, minimoPainel.height + 70));
        // pack runs before setLocationRelativeTo so centering uses the final size; a null
        // reference centres the window on the screen.
        pack();
        setLocationRelativeTo(null);
        // The key combination opens FlatLaf's component inspector over this window.
        FlatInspector.install("ctrl shift alt X");
    }

    /**
     * Exibe a janela e a traz temporariamente para o topo.
     */
    public void exibirEmPrimeiroPlano() {
        setVisible(true);
        // Deferred to a later event-queue turn so the window is already visible; switching
        // always-on-top on around toFront lifts it above other windows, and switching it off again
        // restores normal stacking.
        SwingUtilities.invokeLater(() -> {
            setAlwaysOnTop(true);
            toFront();
            requestFocus();
            setAlwaysOnTop(false);
        });
    }

    /**
     * Releases the native window when the Spring context shuts down.
     */
    @PreDestroy
    public void aoEncerrar() {
        dispose();
    }

    private JMenuBar criarMenu() {
        JMenuItem trocarToken = new JMenuItem("Trocar token...");
        trocarToken.addActionListener(e -> trocarToken());

        JMenu configuracoes = new JMenu("Configurações");
        configuracoes.add(trocarToken);

        JMenuBar menu = new JMenuBar();
        menu.add(configuracoes);
        return menu;
    }

    private void trocarToken() {
        // The dialog is pre-filled with the stored token, or null when none exists, and also
        // receives the connection tester and a final callback that does nothing.
        DialogoToken.solicitar(this, armazenamentoToken.obterToken().orElse(null), armazenamentoMarca.obter(),
                // carrega a listagem com o token novo; só com sucesso salva o token e troca o painel
                (token, aoSucesso, aoFalhar) -> carregadorListagem.carregarEmSegundoPlano(token, dados -> {
                    // The token is saved only inside the success callback, so a token that cannot
                    // load a listing is never stored; on failure only the exception message
                    // reaches the dialog.
                    armazenamentoToken.salvarToken(token);
                    painelSincronizacao.exibirDados(dados);
                    aoSucesso.run();
                }, falha -> aoFalhar.accept(falha.getMessage())),
                verificadorConexao::verificarEmSegundoPlano,
                () -> {
                });
    }
}
