/*
 * Test helpers that find Swing components in the open windows and act as a user would. Component
 * state is read on the event dispatch thread through naEdt. Clicks go through invokeLater, so that
 * a button which opens a modal dialog does not block the test thread. Dialogs are awaited by title
 * for up to ESPERA. entrarCom combines these helpers: it waits for the token dialog, fills in the
 * text, and clicks "Entrar".
 */
package br.com.elvidex.file_sync;

import static org.awaitility.Awaitility.await;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Apoio dos testes de interface: acha componentes nas janelas abertas e age como o usuário. */
public final class Telas {

    /**
     * This single timeout is shared by every await in the UI tests and by UsuarioSimulado.
     */
    public static final Duration ESPERA = Duration.ofSeconds(30);

    private Telas() {
    }

    /** Executa na thread de eventos e devolve o resultado. */
    public static <T> T naEdt(Callable<T> acao) throws Exception {
        AtomicReference<T> resultado = new AtomicReference<>();
        AtomicReference<Exception> falha = new AtomicReference<>();
        // invokeAndWait throws if it is called from the event thread itself, so these helpers are
        // only for test threads.
        SwingUtilities.invokeAndWait(() -> {
            try {
                resultado.set(acao.call());
            } catch (Exception e) {
                // The exception is captured so it can be rethrown as is on the caller's thread.
                // Otherwise invokeAndWait would wrap it in InvocationTargetException.
                falha.set(e);
            }
        });
        if (falha.get() != null) {
            throw falha.get();
        }
        return resultado.get();
    }

    public static void naEdt(Runnable acao) throws Exception {
        SwingUtilities.invokeAndWait(acao);
    }

    /** Clica sem esperar: o botão pode abrir um diálogo modal. */
    public static void clicar(AbstractButton botao) {
        // doClick runs the action synchronously. Inside invokeAndWait, a modal dialog would block
        // the test until someone closed that dialog.
        SwingUtilities.invokeLater(botao::doClick);
    }

    /**
     * Walks the tree depth first, placing each child before its own descendants, in getComponents
     * order. The root itself is never included.
     */
    public static <T extends Component> List<T> componentes(Container raiz, Class<T> tipo) {
        List<T> achados = new ArrayList<>();
        for (Component filho : raiz.getComponents()) {
            if (tipo.isInstance(filho)) {
                achados.add(tipo.cast(filho));
            }
            if (filho instanceof Container container) {
                achados.addAll(componentes(container, tipo));
            }
        }
        return achados;
    }

    public static AbstractButton botao(Container raiz, String texto) {
        // The text must match exactly. If no button has it, NoSuchElementException is thrown.
        return componentes(raiz, AbstractButton.class).stream()
                .filter(b -> texto.equals(b.getText())).findFirst().orElseThrow();
    }

    /** Textos de todos os rótulos, na ordem da tela. */
    public static List<String> textos(Container raiz) throws Exception {
        // String.valueOf turns a label with null text into "null" instead of failing.
        return naEdt(() -> componentes(raiz, JLabel.class).stream().map(l -> String.valueOf(l.getText())).toList());
    }

    public static JLabel rotuloQueComeca(Container raiz, String inicio) throws Exception {
        // Returns null when no label matches, so callers can poll this inside await().until.
        return naEdt(() -> componentes(raiz, JLabel.class).stream()
                .filter(l -> l.getText() != null && l.getText().startsWith(inicio)).findFirst().orElse(null));
    }

    /** Espera um diálogo visível com o título dado. */
    public static JDialog dialogo(String titulo) {
        // Polls until a showing JDialog with this exact title exists. If none appears within
        // ESPERA, Awaitility's timeout exception is thrown.
        return await().atMost(ESPERA).until(() -> Arrays.stream(Window.getWindows())
                .filter(j -> j instanceof JDialog d && j.isShowing() && titulo.equals(d.getTitle()))
                .map(JDialog.class::cast).findFirst().orElse(null), d -> d != null);
    }

    /** Cola o token no diálogo "Token de acesso" aberto e pressiona "Entrar". */
    public static JDialog entrarCom(String token) throws Exception {
        JDialog dialogo = dialogo("Token de acesso");
        // The first JTextArea in the dialog is taken as the token field.
        naEdt(() -> componentes(dialogo, JTextArea.class).get(0).setText(token));
        clicar(botao(dialogo, "Entrar"));
        return dialogo;
    }
}
