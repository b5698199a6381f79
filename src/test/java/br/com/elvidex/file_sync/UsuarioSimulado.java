package br.com.elvidex.file_sync;

import static br.com.elvidex.file_sync.Telas.ESPERA;
import static br.com.elvidex.file_sync.Telas.botao;
import static br.com.elvidex.file_sync.Telas.clicar;
import static br.com.elvidex.file_sync.Telas.entrarCom;
import static org.awaitility.Awaitility.await;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Apoio dos testes: inicia o programa por {@link FileSyncApplication#main} num processo próprio e
 * age como o usuário — {@code cancelar} pressiona "Cancelar" no diálogo do início, {@code fecharDialogo}
 * fecha essa janela; {@code fechar TOKEN}
 * entra com o token e fecha a janela principal.
 */
public final class UsuarioSimulado {

    private UsuarioSimulado() {
    }

    public static void main(String[] args) {
        // Started before the application so it is already polling when the first dialog appears.
        Thread usuario = new Thread(() -> {
            try {
                if (args[0].equals("cancelar")) {
                    clicar(botao(Telas.dialogo("Token de acesso"), "Cancelar"));
                } else if (args[0].equals("fecharDialogo")) {
                    fechar(Telas.dialogo("Token de acesso"));
                } else {
                    entrarCom(args[1]);
                    JFrame janela = await().atMost(ESPERA).until(() -> Arrays.stream(Frame.getFrames())
                            .filter(f -> f instanceof JFrame && f.isShowing() && "File Sync".equals(f.getTitle()))
                            .map(JFrame.class::cast).findFirst().orElse(null), j -> j != null);
                    fechar(janela);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Exit code 3 fails EncerramentoTest's exit-value check, and the stack trace
                // reaches the log it reads.
                System.exit(3);
            }
        }, "usuario-simulado");
        // Daemon, so this thread never keeps the JVM alive. The test needs the program to exit by
        // itself.
        usuario.setDaemon(true);
        usuario.start();
        FileSyncApplication.main(new String[0]);
    }

    /** Como o botão de fechar da janela. */
    private static void fechar(Window janela) {
        // WINDOW_CLOSING runs the window's own close handling, as the title-bar button does. It is
        // posted to the event thread.
        SwingUtilities.invokeLater(() -> janela.dispatchEvent(new WindowEvent(janela, WindowEvent.WINDOW_CLOSING)));
    }
}
