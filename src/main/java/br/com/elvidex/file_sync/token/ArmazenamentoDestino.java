package br.com.elvidex.file_sync.token;

import java.nio.file.Path;
import java.util.Optional;
import java.util.prefs.Preferences;

import org.springframework.stereotype.Component;

/**
 * Armazena o último diretório de destino escolhido para cada token, de forma
 * persistente, usando as {@link Preferences} do sistema (no Windows, o
 * Registro). Cada token é lembrado pelo seu JTI, nunca sendo gravado em claro.
 */
@Component
public class ArmazenamentoDestino {

    /**
     * Stored under a "destinos" child node, so these keys never collide with the token key kept in
     * this package's node by ArmazenamentoToken.
     */
    private final Preferences preferencias = Preferences.userNodeForPackage(ArmazenamentoDestino.class)
            .node("destinos");

    /** Obtém o último destino usado com o token informado, se houver. */
    public Optional<Path> obterDestino(String jwt) {
        // An unparseable token or one without a valid jti yields empty; a blank stored value is
        // treated as absent too.
        return chave(jwt)
                .map(jti -> preferencias.get(jti, null))
                .filter(valor -> !valor.isBlank())
                .map(Path::of);
    }

    /** Grava o destino escolhido para o token informado. */
    public void salvarDestino(String jwt, Path destino) {
        // Tokens that fail analysis are silently not saved, so a later lookup for them also
        // returns empty.
        chave(jwt).ifPresent(jti -> preferencias.put(jti, destino.toString()));
    }

    private Optional<String> chave(String jwt) {
        return TokenAcesso.analisar(jwt).map(TokenAcesso::jti);
    }
}
