package br.com.elvidex.file_sync.ui;

import br.com.elvidex.file_sync.servidor.ClienteDriveApi;
import br.com.elvidex.file_sync.servidor.StatusServidor;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class VerificadorConexao {

    private static final Logger log = LoggerFactory.getLogger(VerificadorConexao.class);

    private final ClienteDriveApi clienteDrive;
    /**
     * Increasing request counter: each call takes a new number, and only a result whose number is
     * still current gets delivered.
     */
    private final AtomicLong pedidoAtual = new AtomicLong();

    public VerificadorConexao(ClienteDriveApi clienteDrive) {
        this.clienteDrive = clienteDrive;
    }

    /**
     * Testa a conexão com o token informado e entrega o status na thread de eventos
     * do Swing. Se outra verificação começar antes desta terminar, o resultado antigo
     * é descartado — o último disparo vence.
     */
    public void verificarEmSegundoPlano(String token, Consumer<StatusServidor> aoResponder) {
        // Taken on the calling thread before the worker starts, so a later call or cancelar()
        // makes this number stale right away.
        long pedido = pedidoAtual.incrementAndGet();
        Thread thread = new Thread(() -> {
            StatusServidor status;
            try {
                status = clienteDrive.verificarConexao(token);
            } catch (RuntimeException e) {
                log.warn("Falha inesperada ao testar a conexão com o servidor.", e);
                status = StatusServidor.inacessivel("não foi possível testar");
            }
            StatusServidor resultado = status;
            SwingUtilities.invokeLater(() -> {
                // Checked on the EDT when delivering, not when the worker finishes, so a cancel
                // that lands between those two points still drops the result.
                if (pedidoAtual.get() == pedido) {
                    aoResponder.accept(resultado);
                }
            });
        }, "teste-conexao-drive");
        // Daemon thread, so a slow connection test does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /** Descarta qualquer resultado pendente. */
    public void cancelar() {
        // Moving the counter past every issued number makes every pending check stale.
        pedidoAtual.incrementAndGet();
    }
}
