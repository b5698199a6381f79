package br.com.elvidex.file_sync.servidor;

import br.com.elvidex.file_sync.token.TokenAcesso;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Cliente HTTP do drive-service: {@code HttpClient} do Java, JSON via Jackson,
 * autenticação por token Bearer.
 * <p>
 * O endereço do servidor sai do token. Há a opção de fixar o endereço em
 * configuração ({@code drive.base-url}); vazio, o endereço sempre vem do token.
 * <p>
 * Conexões TLS apresentam a identidade de cliente {@code /drive-cliente.p12} e só confiam
 * no servidor cujo certificado esteja pinado em {@code /drive-server.crt}.
 */
@Component
public class ClienteDriveApiHttp implements ClienteDriveApi {

    private static final Logger log = LoggerFactory.getLogger(ClienteDriveApiHttp.class);

    /** Formato do identificador de arquivo — 16 dígitos hex. */
    private static final Pattern FORMATO_TOKEN_FILE = Pattern.compile("[a-f0-9]{16}");

    /** Identidade do cliente (PKCS12 no classpath) e sua senha, vazia. */
    private static final String CERTIFICADO_CLIENTE = "/drive-cliente.p12";
    /**
     * The PKCS12 file is loaded with an empty password, and the same empty array unlocks the key
     * in the KeyManagerFactory. Both calls must keep using one password value, or the key cannot
     * be read.
     */
    private static final char[] SENHA_CERTIFICADO_CLIENTE = new char[0];

    /**
     * Prazo para o teste de conexão ao servidor/endereço. Curto o bastante
     * para a janela.
     */
    private static final Duration TIMEOUT_TESTE = Duration.ofSeconds(5);

    /** Porta usada quando o endereço do token não traz uma explícita: HTTPS ({@code 443}) é o padrão. */
    private static final int PORTA_HTTPS_PADRAO = 443;

    /**
     * {@code FAIL_ON_UNKNOWN_PROPERTIES=false}: campos novos da API são ignorados
     * em vez de quebrar a leitura.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** Endereço fixo do servidor vindo da configuração; vazio quando o endereço vem do token de acesso. */
    private final String baseUrlOverride;

    /** Teto da {@code GET /drive} (ver {@code drive.timeout-listagem}). */
    private final Duration timeoutListagem;

    /** Cliente HTTP compartilhado — thread-safe, reutiliza pool de conexões. */
    private final HttpClient http;

    /**
     * Contexto TLS compartilhado: usado pelo {@code http} real E pelo teste de conexão
     * (mesmo trust anchor, zero divergência).
     */
    private final SSLContext contextoTls;

    /**
     * The TLS context is built in the constructor, so a missing or unreadable certificate in the
     * classpath stops the bean from being created. Startup fails instead of the first request
     * failing.
     */
    public ClienteDriveApiHttp(@Value("${drive.base-url:}") String baseUrlOverride,
                               @Value("${drive.timeout-conexao:10s}") Duration timeoutConexao,
                               @Value("${drive.timeout-listagem:3m}") Duration timeoutListagem) {
        // A null value is turned into an empty string so that every later isBlank check can run
        // without a null test.
        this.baseUrlOverride = baseUrlOverride == null ? "" : baseUrlOverride.trim();
        this.timeoutListagem = timeoutListagem;
        if (!this.baseUrlOverride.isBlank()) {
            log.warn("Endereço do drive-service sobrescrito por configuração: {} "
                     + "(o do token será ignorado)", this.baseUrlOverride);
        }
        // One SSLContext is shared by the HttpClient and by the raw socket test. Because of that,
        // the status shown in the window follows the same pin and client identity as real
        // requests.
        this.contextoTls = criarContextoTls();
        this.http = HttpClient.newBuilder()
                .sslContext(contextoTls)
                .connectTimeout(timeoutConexao)
                .build();
    }

    /**
     * Prova de conexão em dois estágios: conexão TCP e handshake TLS. Só um handshake
     * concluído prova que o servidor pinado está atrás do endereço. A validação do
     * token fica a cargo da listagem posterior.
     */
    @Override
    public StatusServidor verificarConexao(String token) {
        URI endereco;
        try {
            // The path "/" is used only to build a URI that endpoint() accepts. No request is sent
            // to it; only the host and port are read from it.
            endereco = endpoint(interpretar(token), "/");
        } catch (DriveApiException semEndereco) {
            return StatusServidor.semEndereco();
        }

        String host = endereco.getHost();
        if (host == null || host.isBlank()) {
            return StatusServidor.semEndereco();
        }
        int porta = endereco.getPort() == -1 ? PORTA_HTTPS_PADRAO : endereco.getPort();
        String alvo = host + ":" + porta;

        try (SSLSocket socket = (SSLSocket) contextoTls.getSocketFactory().createSocket()) {
            try {
                // The SocketTimeoutException and UnknownHostException catches come before the
                // general IOException catch, because both are subclasses of it.
                socket.connect(new InetSocketAddress(host, porta), (int) TIMEOUT_TESTE.toMillis());
            } catch (SocketTimeoutException semResposta) {
                return StatusServidor.inacessivel(alvo + " não respondeu");
            } catch (UnknownHostException semHost) {
                return StatusServidor.inacessivel("endereço " + host + " não encontrado");
            } catch (IOException recusado) {
                log.debug("Conexão com {} falhou: {}", alvo, recusado.getMessage());
                return StatusServidor.inacessivel(alvo);
            }
            // Com o TCP estabelecido, o handshake tem o mesmo prazo curto: um processo
            // que aceita conexão sem falar TLS não pode prender o cliente na janela.
            socket.setSoTimeout((int) TIMEOUT_TESTE.toMillis());
            try {
                // An explicit handshake is needed because connect only opens TCP. Without
                // startHandshake, an endpoint that is not pinned would still show as online.
                socket.startHandshake();
            } catch (SocketTimeoutException semHandshake) {
                return StatusServidor.inacessivel(alvo + " aceitou a conexão e não respondeu");
            } catch (IOException suspeito) {
                // Falha de handshake (certificado, protocolo): o alvo respondeu,
                // mas não foi reconhecido — tratado como NAO_CONFIAVEL.
                log.debug("Handshake com {} recusado: {}", alvo, suspeito.getMessage());
                return StatusServidor.naoConfiavel(alvo);
            }
            log.debug("Handshake com {} concluído — servidor online", alvo);
            return StatusServidor.online(alvo);
        } catch (IOException fatal) {
            // a criação ou o fechamento do socket falhou — tratar como inacessível
            log.debug("Falha ao testar {}: {}", alvo, fatal.getMessage());
            return StatusServidor.inacessivel(alvo);
        }
    }

    @Override
    public ArvoreServidorJson listar(String token) throws DriveApiException {
        TokenAcesso acesso = interpretar(token);
        // listar uses its own per-request timeout, timeoutListagem, which defaults to 3 minutes.
        // This is separate from the connection timeout, so a large tree can still finish.
        HttpRequest requisicao = HttpRequest.newBuilder(endpoint(acesso, "/drive"))
                .timeout(timeoutListagem)
                .header("Accept", "application/json")
                .header("Authorization", "Bearer " + acesso.jwt())
                .GET()
                .build();

        HttpResponse<byte[]> resposta = enviar(requisicao, HttpResponse.BodyHandlers.ofByteArray());
        // Only 200 counts as success. Any other status, including 2xx codes such as 204, becomes a
        // DriveApiException that carries the status, and isTransitoria can then classify it.
        if (resposta.statusCode() != 200) {
            log.warn("Listagem recusada pelo servidor: HTTP {} para {}",
                     resposta.statusCode(), requisicao.uri());
            throw new DriveApiException("Arquivos indisponíveis para este token (HTTP "
                                        + resposta.statusCode() + ").", resposta.statusCode());
        }
        try {
            return MAPPER.readValue(resposta.body(), ArvoreServidorJson.class);
        } catch (IOException e) {
            throw new DriveApiException("Resposta da listagem em formato inesperado.", e);
        }
    }

    /**
     * {@code GET /drive/{tokenFile}}; com {@code offset > 0} pede a retomada via {@code Range}
     * e, havendo {@code etagAnterior}, condiciona-a com {@code If-Range}.
     */
    @Override
    public DownloadArquivo iniciarDownload(String token, String tokenFile, long offset,
                                           String etagAnterior)
            throws DriveApiException {
        TokenAcesso acesso = interpretar(token);
        // The identifier is checked before it goes into the path. Only 16 lowercase hex characters
        // pass, so no slash or dot can change the URL that is requested.
        validar(FORMATO_TOKEN_FILE, tokenFile, "Identificador de arquivo inválido.");

        HttpRequest.Builder requisicao = HttpRequest.newBuilder(endpoint(acesso, "/drive/" + tokenFile))
                .header("Authorization", "Bearer " + acesso.jwt())
                .GET();
        if (offset > 0) {
            // The open range "bytes=N-" asks for everything from byte N to the end. For example,
            // offset 1000 gives "bytes=1000-".
            requisicao.header("Range", "bytes=" + offset + "-");
            if (etagAnterior != null && !etagAnterior.isBlank()) {
                // If-Range is added only together with Range. When the resource has changed, the
                // server answers 200 with the whole file, and the caller has to truncate instead
                // of appending.
                requisicao.header("If-Range", etagAnterior);
            }
        }

        HttpResponse<InputStream> resposta = enviar(requisicao.build(), HttpResponse.BodyHandlers.ofInputStream());
        int status = resposta.statusCode();
        if (status != 200 && status != 206) {
            // The body is closed before throwing, because the caller never receives the stream on
            // this path.
            fecharSilenciosamente(resposta.body());
            log.warn("Download recusado pelo servidor: HTTP {} para {}", status, resposta.request().uri());
            throw new DriveApiException(
                    status == 429
                            ? "Servidor limitou a taxa de requisições (HTTP 429)."
                            : "Arquivo indisponível (HTTP " + status + ").", status);
        }

        // Only a 206 response means the resume was accepted. A 200 response to a Range request
        // carries the full content, starting from byte 0.
        boolean retomado = status == 206;
        String nome = ContentDisposition.extrairNomeArquivo(
                resposta.headers().firstValue("Content-Disposition").orElse(null)
        ).orElse(tokenFile);
        String etag = resposta.headers().firstValue("ETag").orElse(null);
        return new DownloadArquivo(resposta.body(), nome, tamanhoTotal(resposta, retomado, offset),
                                   retomado, etag);
    }

    /**
     * Baixa o arquivo no {@code destino}, retomando a partir do tamanho já existente.
     * Se o servidor não retomar (HTTP 200), o arquivo é sobrescrito por inteiro. O ETag da
     * tentativa fica em {@code destino + ".etag"} até o fim, para a retomada ir com {@code If-Range}.
     */
    @Override
    public void baixar(String token, String tokenFile, Path destino) throws DriveApiException {
        long offset;
        String etagAnterior;
        Path arquivoEtag = destino.resolveSibling(destino.getFileName() + ".etag");
        try {
            // The size of the partial file becomes the resume offset. A missing file gives 0,
            // which means a full download with no Range header.
            offset = Files.exists(destino) ? Files.size(destino) : 0L;
            // The ETag of the interrupted attempt turns a resume of a file changed on the server
            // into a 200, instead of a 206 appended to the old bytes.
            etagAnterior = offset > 0 && Files.exists(arquivoEtag) ? Files.readString(arquivoEtag).trim() : null;
        } catch (IOException e) {
            throw new DriveApiException("Não foi possível ler o arquivo parcial em " + destino + ".", e);
        }
        try (DownloadArquivo download = iniciarDownload(token, tokenFile, offset, etagAnterior)) {
            if (download.etag() != null) {
                Files.writeString(arquivoEtag, download.etag());
            } else {
                Files.deleteIfExists(arquivoEtag);
            }
            // APPEND is used only after a confirmed 206. A 200 response truncates the file, so a
            // full body is never written after old bytes.
            StandardOpenOption[] opcoes = download.retomado()
                    ? new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                    : new StandardOpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                                               StandardOpenOption.TRUNCATE_EXISTING};
            try (OutputStream saida = Files.newOutputStream(destino, opcoes)) {
                // An error in the middle of the copy leaves the bytes already written on disk. The
                // next call to baixar resumes from that size.
                download.corpo().transferTo(saida);
            }
            Files.deleteIfExists(arquivoEtag);
        } catch (IOException e) {
            throw new DriveApiException("Falha durante a transferência para " + destino + ".", e);
        }
    }

    /** Total real do arquivo: do {@code Content-Range} (206) ou do {@code Content-Length}; {@code -1} se desconhecido. */
    private long tamanhoTotal(HttpResponse<?> resposta, boolean retomado, long offset) {
        if (retomado) {
            String contentRange = resposta.headers().firstValue("Content-Range").orElse("");
            // Content-Range looks like "bytes 1000-4999/5000"; the total is the part after the
            // last slash. A "*" means the total is unknown.
            int barra = contentRange.lastIndexOf('/');
            if (barra >= 0) {
                String total = contentRange.substring(barra + 1).trim();
                if (!total.equals("*")) {
                    try {
                        return Long.parseLong(total);
                    } catch (NumberFormatException ignorado) {
                        // total ilegível: cai no Content-Length abaixo
                    }
                }
            }
            return resposta.headers().firstValueAsLong("Content-Length")
                    .stream().map(restante -> offset + restante).findFirst().orElse(-1L);
        }
        return resposta.headers().firstValueAsLong("Content-Length").orElse(-1L);
    }

    /**
     * Ponto único de envio: loga toda requisição e sua resposta, e traduz a falha de
     * baixo nível ({@link IOException} — TLS, TCP, DNS) em {@link DriveApiException}
     * com mensagem legível.
     */
    private <T> HttpResponse<T> enviar(HttpRequest requisicao, HttpResponse.BodyHandler<T> bodyHandler)
            throws DriveApiException {
        log.info("-> {} {}", requisicao.method(), requisicao.uri());
        try {
            HttpResponse<T> resposta = http.send(requisicao, bodyHandler);
            log.info("<- {} {} {}", resposta.statusCode(), requisicao.method(), requisicao.uri());
            return resposta;
        } catch (IOException e) {
            // Falha de baixo nível (TLS, TCP, DNS): sem mensagem, usa o nome da classe
            // da exceção como detalhe.
            String detalhe = e.getMessage() != null && !e.getMessage().isBlank()
                             ? e.getMessage() : e.getClass().getSimpleName();
            log.error("Falha na requisição {} {}: {}", requisicao.method(), requisicao.uri(), detalhe, e);
            throw new DriveApiException("Falha na conexão com o servidor de arquivos: " + detalhe, e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that code higher up still sees that the thread
            // was asked to stop.
            Thread.currentThread().interrupt();
            log.error("Requisição interrompida: {} {}", requisicao.method(), requisicao.uri(), e);
            throw new DriveApiException("Requisição interrompida.", e);
        }
    }

    private static TokenAcesso interpretar(String token) throws DriveApiException {
        return TokenAcesso.analisar(token)
                          .orElseThrow(() -> new DriveApiException("Token de acesso inválido."));
    }

    private URI endpoint(TokenAcesso acesso, String caminho) throws DriveApiException {
        // A non-blank base-url in the configuration replaces the URL carried in the token.
        String base = baseUrlOverride.isBlank() ? acesso.url() : baseUrlOverride;
        if (base == null || base.isBlank()) {
            throw new DriveApiException("O token não informa o endereço do servidor — peça um token novo.");
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        // URI.create throws an unchecked IllegalArgumentException for a malformed base. That
        // exception is not turned into a DriveApiException.
        return URI.create(base + caminho);
    }

    private static void validar(Pattern formato, String valor, String mensagem) throws DriveApiException {
        if (valor == null || !formato.matcher(valor).matches()) {
            throw new DriveApiException(mensagem);
        }
    }

    private static void fecharSilenciosamente(InputStream corpo) {
        try {
            corpo.close();
        } catch (IOException ignorado) {
            // fechamento sem garantia: a falha principal já está sendo reportada
        }
    }

    /** Prepara o contexto TLS com a identidade do cliente e a confiança por pinning. */
    private static SSLContext criarContextoTls() {
        try {
            SSLContext contexto = SSLContext.getInstance("TLS");
            contexto.init(carregarIdentidadeCliente().getKeyManagers(),
                          new TrustManager[]{new ConfiancaPorPinning(carregarCertificadosPinados())}, null);
            return contexto;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Falha ao preparar o TLS com o drive-service.", e);
        }
    }

    /** Identidade do cliente para o TLS mútuo com o drive-service, lida de {@link #CERTIFICADO_CLIENTE}. */
    private static KeyManagerFactory carregarIdentidadeCliente()
            throws IOException, GeneralSecurityException {
        try (InputStream entrada = ClienteDriveApiHttp.class.getResourceAsStream(CERTIFICADO_CLIENTE)) {
            if (entrada == null) {
                throw new IllegalStateException(
                        "Certificado " + CERTIFICADO_CLIENTE + " não encontrado no classpath.");
            }
            KeyStore identidade = KeyStore.getInstance("PKCS12");
            identidade.load(entrada, SENHA_CERTIFICADO_CLIENTE);
            KeyManagerFactory fabrica =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            fabrica.init(identidade, SENHA_CERTIFICADO_CLIENTE);
            return fabrica;
        }
    }

    /** Certificados do pin, lidos de {@code /drive-server.crt} no classpath. */
    private static Set<X509Certificate> carregarCertificadosPinados()
            throws IOException, GeneralSecurityException {
        try (InputStream entrada = ClienteDriveApiHttp.class.getResourceAsStream("/drive-server.crt")) {
            if (entrada == null) {
                throw new IllegalStateException("Certificado /drive-server.crt não encontrado no classpath.");
            }
            CertificateFactory fabrica = CertificateFactory.getInstance("X.509");
            // The .crt file can hold several certificates, and any one of them is accepted as a
            // pin. An empty set is rejected, because it would refuse every server.
            Set<X509Certificate> pinados = new HashSet<>();
            for (Certificate certificado : fabrica.generateCertificates(entrada)) {
                pinados.add((X509Certificate) certificado);
            }
            if (pinados.isEmpty()) {
                throw new IllegalStateException("/drive-server.crt não contém nenhum certificado.");
            }
            return pinados;
        }
    }

    /**
     * Confiança por pinning: aceita o servidor somente se o primeiro certificado da
     * cadeia apresentada for um dos pinados. O hostname não é verificado; o pin
     * ocupa esse papel. Recusa qualquer validação de certificados de clientes.
     */
    private static final class ConfiancaPorPinning extends X509ExtendedTrustManager {
        private final Set<X509Certificate> pinados;

        private ConfiancaPorPinning(Set<X509Certificate> pinados) {
            this.pinados = pinados;
        }

        private void validar(X509Certificate[] cadeia) throws CertificateException {
            if (cadeia == null || cadeia.length == 0) {
                throw new CertificateException("Servidor não apresentou certificado.");
            }
            // Only the leaf certificate is compared, by X509Certificate equality. The authType,
            // the expiry date and the intermediate certificates are not checked here.
            if (!pinados.contains(cadeia[0])) {
                throw new CertificateException("Certificado do servidor não confere com o certificado pinado (drive-server.crt).");
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            validar(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            validar(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            validar(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("Uso exclusivo como cliente.");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            throw new CertificateException("Uso exclusivo como cliente.");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            throw new CertificateException("Uso exclusivo como cliente.");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // The pinned certificates are returned as the accepted issuers, and the server side
            // may read this list when it requests the client certificate.
            return pinados.toArray(X509Certificate[]::new);
        }
    }
}
