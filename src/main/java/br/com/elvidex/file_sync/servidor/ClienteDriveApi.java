package br.com.elvidex.file_sync.servidor;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/**
 * Acesso às operações do drive-service via HTTP.
 * <p>
 * As requisições autenticam com o token de acesso Bearer. Esta interface esconde o transporte,
 * de modo que permite trocar os detalhes de transporte sem alterar os consumidores.
 */
public interface ClienteDriveApi {

    /**
     * Testa a conexão com o servidor cujo endereço o token aponta, e devolve um estado
     * para o cliente apresentar (online, inacessível, não confiável ou sem endereço). Não
     * autentica o token — o objetivo é tão-somente testar se o servidor responde.
     */
    StatusServidor verificarConexao(String token);

    /** {@code GET /drive} — árvore completa da entrega. */
    ArvoreServidorJson listar(String token) throws DriveApiException;

    /**
     * {@code GET /drive/{tokenFile}}; com {@code offset > 0} pede a retomada via {@code Range},
     * condicionada a {@code etagAnterior} via {@code If-Range} quando informado.
     */
    DownloadArquivo iniciarDownload(String token, String tokenFile, long offset, String etagAnterior)
            throws DriveApiException;

    /**
     * Baixa o arquivo no {@code destino}, retomando a partir do tamanho já existente.
     * Se o servidor não retomar (HTTP 200), o arquivo é sobrescrito por inteiro.
     */
    void baixar(String token, String tokenFile, Path destino) throws DriveApiException;

    /**
     * Resposta de download: stream + nome + tamanho. O {@link #corpo()} deve ser fechado pelo consumidor.
     *
     * @param etag validador do conteúdo ({@code ETag} do servidor); pode ser repassado como
     *             {@code If-Range} numa retomada, para que uma mudança no arquivo
     *             vire HTTP 200 em vez de bytes desalinhados. Pode ser {@code null}.
     */
    record DownloadArquivo(InputStream corpo, String nomeArquivo, long tamanhoBytes,
                           boolean retomado, String etag) implements Closeable {

        /** @throws IOException se fechar o stream falhar */
        @Override
        public void close() throws IOException {
            // Closes only the body stream; the other fields hold no resources. Closing the body of
            // an ofInputStream response lets the HttpClient release or reuse the underlying
            // connection, so a download that is abandoned early still frees the connection.
            corpo.close();
        }
    }
}
