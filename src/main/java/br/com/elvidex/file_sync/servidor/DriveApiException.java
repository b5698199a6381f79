package br.com.elvidex.file_sync.servidor;

import java.io.IOException;

/**
 * Exceção da API do serviço de arquivos.
 * <p>
 * {@link #getStatusHttp()} quando a falha veio de uma resposta HTTP (401/403/410/429…);
 * ausente em falhas de conexão. {@link #isTransitoria()} indica se vale tentar de novo:
 * HTTP 429/5xx e falhas de conexão são transitórias; os demais status não.
 */
public class DriveApiException extends Exception {

    private final Integer statusHttp;

    public DriveApiException(String mensagem) {
        this(mensagem, (Integer) null);
    }

    public DriveApiException(String mensagem, Integer statusHttp) {
        super(mensagem);
        this.statusHttp = statusHttp;
    }

    public DriveApiException(String mensagem, Throwable causa) {
        super(mensagem, causa);
        this.statusHttp = null;
    }

    public Integer getStatusHttp() {
        return statusHttp;
    }

    /** {@code true} para erros que um novo download (retomando via {@code Range}) pode vencer. */
    public boolean isTransitoria() {
        if (statusHttp != null) {
            // When a status is present, it decides the result: 429 and every status of 500 or
            // above count as transitory. 401, 403 and 410 do not.
            return statusHttp == 429 || statusHttp >= 500;
        }
        // Without a status, only an IOException as the cause counts as transitory, and a null
        // cause gives false.
        return getCause() instanceof IOException;
    }
}
