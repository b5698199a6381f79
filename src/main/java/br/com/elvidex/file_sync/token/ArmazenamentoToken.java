package br.com.elvidex.file_sync.token;

import java.util.Optional;
import java.util.prefs.Preferences;

import org.springframework.stereotype.Component;

/**
 * Armazena/obtém o token de acesso de forma persistente, usando as
 * {@link Preferences} do sistema (no Windows, essas preferências são gravadas
 * no Registro do sistema operacional).
 */
@Component
public class ArmazenamentoToken {

    private static final String CHAVE_TOKEN = "token.acesso";

    /**
     * Shares this package's preference node with ArmazenamentoDestino, which writes into its
     * "destinos" child instead.
     */
    private final Preferences preferencias = Preferences.userNodeForPackage(ArmazenamentoToken.class);

    /** Recupera o token salvo, se houver. */
    public Optional<String> obterToken() {
        String token = preferencias.get(CHAVE_TOKEN, null);
        // A blank stored value counts as no token, so possuiToken() is false after saving an empty
        // string.
        return (token == null || token.isBlank()) ? Optional.empty() : Optional.of(token);
    }

    /** Indica se há um token salvo. */
    public boolean possuiToken() {
        return obterToken().isPresent();
    }

    /** Grava (ou substitui) o token de acesso. */
    public void salvarToken(String token) {
        // Stored exactly as given; callers pass a token already stripped of whitespace and
        // accepted by TokenAcesso.analisar.
        preferencias.put(CHAVE_TOKEN, token);
    }

}
