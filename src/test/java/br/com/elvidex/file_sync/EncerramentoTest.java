/*
 * Runs the program in a separate JVM through UsuarioSimulado and checks that each way of leaving
 * it ends that process cleanly. The child gets the test's own java binary and classpath, and its
 * preferences root and user home point into the temporary folder. Its output goes to a log file.
 * Each case must exit within 90 seconds with code 0, and the log must show the Spring Boot start
 * line and contain no "Exception".
 */
package br.com.elvidex.file_sync;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** O programa num processo próprio, iniciado como pelo README: as duas saídas terminam o processo, sem erro. */
class EncerramentoTest {

    @TempDir
    Path temporaria;

    @Test
    void cancelarOuFecharODialogoDoInicioEncerraOPrograma() throws Exception {
        assertEncerraSemErro("cancelar");
        assertEncerraSemErro("fecharDialogo");
    }

    @Test
    void fecharAJanelaPrincipalEncerraOPrograma() throws Exception {
        Path entrega = Files.createDirectories(temporaria.resolve("entrega"));
        Files.writeString(entrega.resolve("leia-me.txt"), "olá");
        // The "fechar" path enters with a real token and waits for the main window, so it needs a
        // running server. The server is closed only after the child has exited.
        try (StandInDrive servidor = StandInDrive.iniciar(entrega)) {
            assertEncerraSemErro("fechar", servidor.token());
        }
    }

    private void assertEncerraSemErro(String... acao) throws Exception {
        Path saida = temporaria.resolve("saida.log");
        ProcessBuilder programa = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.util.prefs.userRoot=" + temporaria.resolve("prefs"), "-Duser.home=" + temporaria.resolve("home"),
                "-cp", System.getProperty("java.class.path"), UsuarioSimulado.class.getName());
        programa.command().addAll(List.of(acao));
        Process processo = programa.redirectErrorStream(true).redirectOutput(saida.toFile()).start();

        // A false result means the child hung. exitValue is read only after this check has
        // confirmed that the process ended.
        assertThat(processo.waitFor(90, TimeUnit.SECONDS)).as("o processo terminou").isTrue();
        assertThat(processo.exitValue()).isZero();
        // This is a plain text search, so any "Exception" in the log fails the test, even from a
        // stack trace the program recovered from.
        assertThat(Files.readString(saida)).contains("Started FileSyncApplication").doesNotContain("Exception");
    }
}
