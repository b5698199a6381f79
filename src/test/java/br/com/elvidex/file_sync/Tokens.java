package br.com.elvidex.file_sync;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import br.com.elvidex.file_sync.token.TokenAcesso;

/** Apoio dos testes: tokens no formato JWT com as claims pedidas. */
public final class Tokens {

    /**
     * 64 lowercase hex characters. TokenAcessoTest shows that uppercase or 63 characters are
     * refused.
     */
    public static final String JTI = "ab".repeat(32);

    private Tokens() {
    }

    /** Token com {@link #JTI}, o {@code url} e o {@code sub} dados ({@code null} omite a claim). */
    public static String comUrl(String url, String cliente) {
        // Values are inserted without JSON escaping, so they must not contain quotes or
        // backslashes.
        return comClaims("{\"jti\":\"" + JTI + "\"" + (url == null ? "" : ",\"url\":\"" + url + "\"")
                         + (cliente == null ? "" : ",\"sub\":\"" + cliente + "\"") + "}");
    }

    public static String comClaims(String json) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        // Header and claims are base64url without padding. The third segment is a fixed value.
        return base64.encodeToString("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
               + base64.encodeToString(json.getBytes(StandardCharsets.UTF_8)) + ".YXNzaW5hdHVyYQ";
    }

    /** O mesmo servidor do token, mas com outro jti: um token que o servidor não emitiu. */
    public static String recusado(String token) {
        return comUrl(TokenAcesso.analisar(token).orElseThrow().url(), "Recusado");
    }
}
