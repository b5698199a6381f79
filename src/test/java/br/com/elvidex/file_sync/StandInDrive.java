/*
 * Starts the drive server from stubs/drive-service/ServidorDrive.java in its own JVM, using the
 * running JDK's launcher. It passes the served folder and "0" as arguments, then reads the
 * server's standard output until the "Token de acesso: " line. The token taken from that line is
 * kept with the process and the folder. Callers use it in try-with-resources or close it in an
 * @AfterAll, because close is what ends the server process.
 */
package br.com.elvidex.file_sync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Apoio dos testes: o stand-in do drive-service de {@code stubs/}, iniciado como o README manda,
 * numa porta livre, servindo {@code pasta}.
 */
public final class StandInDrive implements AutoCloseable {

    private final Process processo;
    private final Path pasta;
    private final String token;

    private StandInDrive(Process processo, Path pasta, String token) {
        this.processo = processo;
        this.pasta = pasta;
        this.token = token;
    }

    /** @param propriedades pares {@code chave=valor} que substituem os de entrega.properties */
    public static StandInDrive iniciar(Path pasta, String... propriedades) throws Exception {
        // The launcher path comes from java.home, so the server runs on the same JDK as the tests.
        List<String> comando = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        for (String propriedade : propriedades) {
            // Each pair goes in as a -D option before the source file name, so it becomes a system
            // property of the server JVM, not a program argument.
            comando.add("-D" + propriedade);
        }
        comando.addAll(List.of("stubs/drive-service/ServidorDrive.java", pasta.toString(), "0"));
        // Errors go straight into the test output, while standard output stays piped because the
        // token is parsed from it.
        Process processo = new ProcessBuilder(comando).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader saida = new BufferedReader(new InputStreamReader(processo.getInputStream(), StandardCharsets.UTF_8));
        // The read runs on a separate thread so that get(60, SECONDS) can bound a readLine that
        // would otherwise block. Failures from the lambda reach the caller wrapped in
        // ExecutionException, and a timeout gives TimeoutException.
        String token = CompletableFuture.supplyAsync(() -> {
            try {
                for (String linha = saida.readLine(); linha != null; linha = saida.readLine()) {
                    if (linha.startsWith("Token de acesso: ")) {
                        return linha.substring("Token de acesso: ".length());
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Reached when readLine returns null, that is, when the process closed its output
            // without printing the token line.
            throw new IllegalStateException("O stand-in terminou sem imprimir o token.");
        }).get(60, TimeUnit.SECONDS);
        return new StandInDrive(processo, pasta, token);
    }

    public Path pasta() {
        return pasta;
    }

    public String token() {
        return token;
    }

    @Override
    public void close() {
        processo.destroy();
    }
}
