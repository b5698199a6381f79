package br.com.elvidex.file_sync;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Encerra o processo da aplicação de forma ordenada.
 */
@Component
public class EncerradorAplicacao {

    private final ConfigurableApplicationContext contexto;
    private final AtomicBoolean encerrando = new AtomicBoolean();

    public EncerradorAplicacao(ConfigurableApplicationContext contexto) {
        this.contexto = contexto;
    }

    /** Agenda o encerramento em uma thread de apoio e retorna imediatamente; só a primeira chamada vale. */
    public void encerrar() {
        if (!encerrando.compareAndSet(false, true)) {
            return;
        }
        // SpringApplication.exit closes the context and waits on its shutdown hooks, so running it
        // on a separate thread keeps a caller such as the event thread from blocking on its own
        // shutdown; its result becomes the process exit code.
        new Thread(
                        () -> System.exit(SpringApplication.exit(contexto)),
                        "encerramento-aplicacao")
                .start();
    }
}
