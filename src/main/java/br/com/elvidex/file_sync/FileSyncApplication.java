/*
 * Starts the desktop application in a fixed order: main first fills in java.home when that
 * property is absent, then calls GerenciadorTemas.aplicarTemaPadrao, and only then boots the
 * Spring context with no web server and with headless mode off so AWT/Swing windows can be shown.
 */
package br.com.elvidex.file_sync;

import br.com.elvidex.file_sync.ui.GerenciadorTemas;

import java.nio.file.Path;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
public class FileSyncApplication {

    public static void main(String[] args) {
        apontarJavaHomeParaOExecutavel();
        GerenciadorTemas.aplicarTemaPadrao();

        new SpringApplicationBuilder(FileSyncApplication.class)
                .web(WebApplicationType.NONE)
                .headless(false)
                .run(args);
    }

    /**
     * Garante {@code java.home} preenchida: se a propriedade vier nula, aponta-a para a pasta
     * do executável que iniciou o processo.
     */
    private static void apontarJavaHomeParaOExecutavel() {
        if (System.getProperty("java.home") != null) {
            return;
        }
        // The command is the path of the running executable, and its parent folder becomes
        // java.home; if the platform cannot report the command, the property stays unset.
        ProcessHandle.current()
                .info()
                .command()
                .map(Path::of)
                .map(Path::getParent)
                .ifPresent(pasta -> System.setProperty("java.home", pasta.toString()));
    }
}
