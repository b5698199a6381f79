/*
 * Runs the real HTTP client against one drive server that all tests in the class share. The server
 * serves a single 50,000-byte random file. @BeforeAll lists the delivery once to get that file's
 * tokenFile, which the download tests reuse. Any test that changes the served file must restore
 * it, because the other tests compare against conteudo.
 */
package br.com.elvidex.file_sync.servidor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.elvidex.file_sync.ServidorTlsDesconhecido;
import br.com.elvidex.file_sync.StandInDrive;
import br.com.elvidex.file_sync.Tokens;
import br.com.elvidex.file_sync.servidor.StatusServidor.Situacao;
import br.com.elvidex.file_sync.token.TokenAcesso;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O cliente HTTP real contra o stand-in do drive-service. */
class ClienteDriveApiHttpTest {

    /**
     * Static, so the delivery folder and the downloaded files live for the whole class, like the
     * server.
     */
    @TempDir
    static Path temporaria;

    static StandInDrive servidor;
    /**
     * Seed 7 makes the content the same on every run.
     */
    static byte[] conteudo = new byte[50_000];
    static String tokenFile;

    /**
     * An empty base URL makes the client use the url claim from the token. The last test shows a
     * non-empty one taking its place.
     */
    final ClienteDriveApiHttp cliente = novoCliente("");

    @BeforeAll
    static void iniciarServidor() throws Exception {
        new Random(7).nextBytes(conteudo);
        Path entrega = Files.createDirectories(temporaria.resolve("entrega"));
        // The accent and the space in the name exercise how the file name is encoded and then read
        // back.
        Files.write(entrega.resolve("relatório final.bin"), conteudo);
        servidor = StandInDrive.iniciar(entrega);
        // The delivery holds exactly one file, so item 0 is the one being downloaded.
        tokenFile = novoCliente("").listar(servidor.token()).itens().get(0).tokenFile();
    }

    @AfterAll
    static void encerrarServidor() {
        servidor.close();
    }

    @Test
    void baixarRetomaDoTamanhoExistenteEReescreveQuandoOServidorResponde200() throws Exception {
        Path destino = temporaria.resolve("baixado.bin");
        // A correct 20,000-byte prefix: baixar must continue from the existing size and end with
        // all 50,000 bytes.
        Files.write(destino, Arrays.copyOf(conteudo, 20_000));
        cliente.baixar(servidor.token(), tokenFile, destino);
        assertThat(Files.readAllBytes(destino)).isEqualTo(conteudo);

        // Longer than the file: the server ignores the range and sends it whole, with 200.
        Files.write(destino, new byte[60_000]);
        cliente.baixar(servidor.token(), tokenFile, destino);
        assertThat(Files.readAllBytes(destino)).isEqualTo(conteudo);

        // Interrupted, then the file changed on the server: the resume starts over with the new file.
        try (ClienteDriveApi.DownloadArquivo interrompido = cliente.iniciarDownload(servidor.token(), tokenFile, 0, null)) {
            Files.write(destino, interrompido.corpo().readNBytes(20_000));
            Files.writeString(temporaria.resolve("baixado.bin.etag"), interrompido.etag());
        }
        byte[] novo = new byte[40_000];
        new Random(8).nextBytes(novo);
        Path servido = servidor.pasta().resolve("relatório final.bin");
        try {
            Files.write(servido, novo);
            // The server now holds 40,000 different bytes, so the saved ETag no longer matches.
            // The result must be the new file, not the old prefix followed by new bytes.
            cliente.baixar(servidor.token(), tokenFile, destino);
            assertThat(Files.readAllBytes(destino)).isEqualTo(novo);
        } finally {
            // Restores the original content even on failure, since the other tests expect
            // conteudo.
            Files.write(servido, conteudo);
        }
    }

    @Test
    void verificarConexaoDistingueAsQuatroSituacoes() throws Exception {
        assertThat(cliente.verificarConexao(servidor.token()).situacao()).isEqualTo(Situacao.ONLINE);
        // The port was just released by portaFechada, so nothing is expected to listen there and
        // the connection fails.
        assertThat(cliente.verificarConexao(Tokens.comUrl("https://localhost:" + portaFechada(), "x")).situacao())
                .isEqualTo(Situacao.INACESSIVEL);
        try (ServidorTlsDesconhecido outro = new ServidorTlsDesconhecido()) {
            // The handshake reaches a server whose certificate differs from the pinned one, which
            // the client reports as NAO_CONFIAVEL rather than INACESSIVEL.
            assertThat(cliente.verificarConexao(Tokens.comUrl(outro.url(), "x")).situacao())
                    .isEqualTo(Situacao.NAO_CONFIAVEL);
        }
        // A token without a url claim gives SEM_ENDERECO, since there is no address to try.
        assertThat(cliente.verificarConexao(Tokens.comUrl(null, "x")).situacao()).isEqualTo(Situacao.SEM_ENDERECO);
    }

    @Test
    void listarRecusadoPeloServidorTrazOStatus() {
        // The refused token points at the same server but carries a jti it did not issue, so the
        // listing fails with 401. 401 is not transient, so callers should not retry it.
        assertThatThrownBy(() -> cliente.listar(Tokens.recusado(servidor.token())))
                .isInstanceOfSatisfying(DriveApiException.class, e -> {
                    assertThat(e.getStatusHttp()).isEqualTo(401);
                    assertThat(e.isTransitoria()).isFalse();
                });
    }

    @Test
    void retomadaComIfRangeSoContinuaSeOArquivoNaoMudou() throws Exception {
        String etag;
        try (ClienteDriveApi.DownloadArquivo inteiro = cliente.iniciarDownload(servidor.token(), tokenFile, 0, null)) {
            assertThat(inteiro.nomeArquivo()).isEqualTo("relatório final.bin");
            etag = inteiro.etag();
        }
        // The offset is 1000 and the ETag matches: only bytes 1000 and on arrive, yet tamanhoBytes
        // still reports the full 50,000.
        try (ClienteDriveApi.DownloadArquivo retomado = cliente.iniciarDownload(servidor.token(), tokenFile, 1000, etag)) {
            assertThat(retomado.retomado()).isTrue();
            assertThat(retomado.tamanhoBytes()).isEqualTo(conteudo.length);
            assertThat(retomado.corpo().readAllBytes()).isEqualTo(Arrays.copyOfRange(conteudo, 1000, conteudo.length));
        }
        // With a mismatching ETag the server sends the whole file, and retomado is false, so the
        // caller must write from the start.
        try (ClienteDriveApi.DownloadArquivo recomecado = cliente.iniciarDownload(servidor.token(), tokenFile, 1000, "\"outro\"")) {
            assertThat(recomecado.retomado()).isFalse();
            assertThat(recomecado.corpo().readAllBytes()).isEqualTo(conteudo);
        }
        // A well-formed but unknown identifier reaches the server and comes back as 404.
        assertThatThrownBy(() -> cliente.iniciarDownload(servidor.token(), "0000000000000000", 0, null))
                .isInstanceOfSatisfying(DriveApiException.class, e -> assertThat(e.getStatusHttp()).isEqualTo(404));
        // An identifier containing a path is rejected with the client's own message, not with an
        // HTTP status.
        assertThatThrownBy(() -> cliente.iniciarDownload(servidor.token(), "../drive", 0, null))
                .hasMessage("Identificador de arquivo inválido.");
    }

    @Test
    void baseUrlDaConfiguracaoSubstituiOEnderecoDoToken() throws Exception {
        String urlServidor = TokenAcesso.analisar(servidor.token()).orElseThrow().url();
        String tokenSemServidor = Tokens.comUrl("https://localhost:" + portaFechada(), "x");
        // The trailing slash on the base URL is accepted. The base URL overrides the token's
        // address, which points at a closed port.
        assertThat(novoCliente(urlServidor + "/").verificarConexao(tokenSemServidor).online()).isTrue();

        // A connection failure counts as transient, unlike the 401 refusal.
        assertThatThrownBy(() -> novoCliente("https://localhost:" + portaFechada()).listar(servidor.token()))
                .isInstanceOfSatisfying(DriveApiException.class, e -> assertThat(e.isTransitoria()).isTrue());
    }

    private static ClienteDriveApiHttp novoCliente(String baseUrl) {
        return new ClienteDriveApiHttp(baseUrl, Duration.ofSeconds(10), Duration.ofMinutes(1));
    }

    /**
     * Binding port 0 gets a free port from the OS. Closing the socket frees it again, so the
     * number returned is one with no listener.
     */
    private static int portaFechada() throws Exception {
        try (ServerSocket livre = new ServerSocket(0)) {
            return livre.getLocalPort();
        }
    }
}
