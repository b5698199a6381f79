/*
 * Starts the desktop flow once Spring is ready. On the Swing event thread it shows the token
 * dialog, prefilled with any saved token and the stored brand, and wires the listing loader in as
 * the dialog's validator and the connection checker as its verifier. When the listing loads, the
 * token is persisted, the sync panel is filled and the main window is brought forward before the
 * dialog closes. A load failure passes only its message back, so the dialog re-enables its
 * controls, and cancelling shuts the application down.
 */
package br.com.elvidex.file_sync.ui;

import br.com.elvidex.file_sync.EncerradorAplicacao;
import br.com.elvidex.file_sync.marca.ArmazenamentoMarca;
import br.com.elvidex.file_sync.token.ArmazenamentoToken;
import br.com.elvidex.file_sync.ui.sincronizacao.PainelSincronizacao;

import javax.swing.SwingUtilities;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.stereotype.Component;

@Component
public class IniciadorInterface implements ApplicationRunner {

    private final JanelaPrincipal janelaPrincipal;
    private final PainelSincronizacao painelSincronizacao;
    private final ArmazenamentoToken armazenamentoToken;
    private final ArmazenamentoMarca armazenamentoMarca;
    private final CarregadorListagem carregadorListagem;
    private final VerificadorConexao verificadorConexao;
    private final EncerradorAplicacao encerrador;

    public IniciadorInterface(
            JanelaPrincipal janelaPrincipal,
            PainelSincronizacao painelSincronizacao,
            ArmazenamentoToken armazenamentoToken,
            ArmazenamentoMarca armazenamentoMarca,
            CarregadorListagem carregadorListagem,
            VerificadorConexao verificadorConexao,
            EncerradorAplicacao encerrador) {

        this.janelaPrincipal = janelaPrincipal;
        this.painelSincronizacao = painelSincronizacao;
        this.armazenamentoToken = armazenamentoToken;
        this.armazenamentoMarca = armazenamentoMarca;
        this.carregadorListagem = carregadorListagem;
        this.verificadorConexao = verificadorConexao;
        this.encerrador = encerrador;
    }

    /** Chamado após o contexto Spring estar pronto e os beans injetados. */
    @Override
    public void run(ApplicationArguments args) {
        // DialogoToken.solicitar builds Swing components and opens a modal dialog, so it is queued
        // on the event thread instead of running on the runner's thread.
        SwingUtilities.invokeLater(this::autenticarECarregar);
    }

    /**
     * O diálogo permanece aberto enquanto a conexão com o servidor roda em segundo
     * plano, acionando a barra de progresso. Todo o diálogo fecha apenas em caso de
     * sucesso ou cancelamento.
     */
    private void autenticarECarregar() {
        // A null owner gives the dialog no parent frame, since the main window is shown only after
        // a successful load.
        DialogoToken.solicitar(
                null,
                armazenamentoToken.obterToken().orElse(null),
                armazenamentoMarca.obter(),
                (token, aoSucesso, aoFalhar) -> carregadorListagem.carregarEmSegundoPlano(
                        token,
                        dados -> {
                            // Saving here rather than when the button is pressed means a token
                            // that fails to load the listing never replaces the stored one.
                            armazenamentoToken.salvarToken(token);
                            painelSincronizacao.exibirDados(dados);
                            janelaPrincipal.exibirEmPrimeiroPlano();
                            aoSucesso.run();
                        },
                        falha -> aoFalhar.accept(falha.getMessage())),
                verificadorConexao::verificarEmSegundoPlano,
                encerrador::encerrar);
    }
}
