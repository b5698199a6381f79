package br.com.elvidex.file_sync;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Apoio dos testes: um servidor TLS em localhost que apresenta outro certificado que não o pinado
 * (o da identidade do cliente), para o caso "não reconhecido".
 */
public final class ServidorTlsDesconhecido implements AutoCloseable {

    private final SSLServerSocket socket;

    public ServidorTlsDesconhecido() throws Exception {
        KeyStore identidade = KeyStore.getInstance("PKCS12");
        try (InputStream entrada = ServidorTlsDesconhecido.class.getResourceAsStream("/drive-cliente.p12")) {
            identidade.load(entrada, new char[0]);
        }
        KeyManagerFactory chaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        chaves.init(identidade, new char[0]);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only the server side presents a key. Null trust managers and random source take the
        // defaults.
        tls.init(chaves.getKeyManagers(), null, null);
        // Port 0 picks a free port. The socket is bound to loopback only, with a backlog of 5.
        socket = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread aceitar = new Thread(() -> {
            // close() makes accept throw. The loop then sees isClosed and ends.
            while (!socket.isClosed()) {
                try (Socket conexao = socket.accept()) {
                    ((SSLSocket) conexao).startHandshake();
                } catch (Exception ignorada) {
                    // o cliente recusa o certificado no meio do handshake
                }
            }
        }, "tls-desconhecido");
        // Daemon, so a server nobody closed never keeps the JVM alive.
        aceitar.setDaemon(true);
        aceitar.start();
    }

    public String url() {
        return "https://localhost:" + socket.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
