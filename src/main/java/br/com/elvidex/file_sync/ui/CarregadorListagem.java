/*
 * Fetches the drive listing for the given token on a new thread named "listagem-drive", converts
 * it into a tree result, and posts either that result or a failure back to the Swing event thread
 * with invokeLater, so both consumers may update components directly.
 */
package br.com.elvidex.file_sync.ui;

import br.com.elvidex.file_sync.servidor.ClienteDriveApi;
import br.com.elvidex.file_sync.servidor.ConversorArvoreServidor;
import br.com.elvidex.file_sync.servidor.DriveApiException;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CarregadorListagem {

    private static final Logger log = LoggerFactory.getLogger(CarregadorListagem.class);

    private final ClienteDriveApi clienteDrive;

    public CarregadorListagem(ClienteDriveApi clienteDrive) {
        this.clienteDrive = clienteDrive;
    }

    /**
     * Busca a listagem em segundo plano — em uma thread própria, fora da EDT — e
     * devolve o resultado na thread Swing, sempre por um dos dois consumidores.
     */
    public void carregarEmSegundoPlano(
            String token,
            Consumer<ConversorArvoreServidor.Resultado> aoCarregar,
            Consumer<DriveApiException> aoFalhar) {

        new Thread(() -> {
            try {
                // Listing and conversion share one try block, so an exception from either step is
                // routed the same way.
                ConversorArvoreServidor.Resultado dados = ConversorArvoreServidor.converter(clienteDrive.listar(token));
                SwingUtilities.invokeLater(() -> aoCarregar.accept(dados));
            } catch (DriveApiException e) {
                SwingUtilities.invokeLater(() -> aoFalhar.accept(e));
            } catch (RuntimeException e) {
                log.error("Falha inesperada ao carregar a listagem.", e);
                DriveApiException falha = new DriveApiException(
                        "Falha inesperada ao acessar o servidor: " + e.getMessage(), e);
                SwingUtilities.invokeLater(() -> aoFalhar.accept(falha));
            }
        }, "listagem-drive").start();
    }
}
