/*
 * Checks how TokenAcesso.analisar reads and rejects JWT-shaped tokens built by the Tokens helper.
 */
package br.com.elvidex.file_sync.token;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.elvidex.file_sync.Tokens;

import org.junit.jupiter.api.Test;

class TokenAcessoTest {

    @Test
    void leAsClaimsDeUmTokenBemFormado() {
        String token = Tokens.comUrl("https://drive.exemplo:8443", "Maria");

        // Surrounding whitespace and the line break are trimmed. The record then holds the trimmed
        // token, not the raw input.
        TokenAcesso acesso = TokenAcesso.analisar("  " + token + "\n").orElseThrow();

        assertThat(acesso).isEqualTo(new TokenAcesso(token, Tokens.JTI, "https://drive.exemplo:8443", "Maria"));
    }

    @Test
    void recusaFormatoOuJtiInvalidos() {
        String valido = Tokens.comUrl("https://x", "y");
        assertThat(TokenAcesso.analisar(null)).isEmpty();
        // Removing the signature leaves only two segments, which is rejected.
        assertThat(TokenAcesso.analisar(valido.substring(0, valido.lastIndexOf('.')))).isEmpty();
        // A trailing '=' makes an otherwise valid token invalid.
        assertThat(TokenAcesso.analisar(valido + "=")).isEmpty();
        // Three segments are not enough when the payload does not parse as JSON.
        assertThat(TokenAcesso.analisar("a.bm9vcA.c")).as("payload que não é JSON").isEmpty();
        assertThat(TokenAcesso.analisar(Tokens.comClaims("{\"url\":\"https://x\"}"))).as("sem jti").isEmpty();
        // The same 64 hex digits in upper case are rejected, so the jti must be lowercase.
        assertThat(TokenAcesso.analisar(Tokens.comClaims("{\"jti\":\"" + "AB".repeat(32) + "\"}"))).isEmpty();
        // 63 lowercase hex digits are rejected too, so the length must be exactly 64.
        assertThat(TokenAcesso.analisar(Tokens.comClaims("{\"jti\":\"" + "ab".repeat(31) + "a\"}"))).isEmpty();
    }
}
