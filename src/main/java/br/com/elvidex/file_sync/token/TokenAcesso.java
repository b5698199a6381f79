package br.com.elvidex.file_sync.token;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Base64;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Token de acesso: um JWT cujas claims trazem os campos {@code url} (servidor
 * base) e {@code sub} (nome do cliente), além do {@code jti}.
 */
public record TokenAcesso(String jwt, String jti, String url, String cliente) {

    /**
     * Three non-empty Base64url segments; padding '=' or any whitespace fails the match, so the
     * caller strips whitespace first.
     */
    private static final Pattern FORMATO_JWT = Pattern.compile("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+");
    /**
     * Exactly 64 lowercase hex characters; uppercase hex is rejected. This value becomes a
     * preference key for the saved destination.
     */
    private static final Pattern FORMATO_JTI = Pattern.compile("[a-f0-9]{64}");
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Lê um token, verificando o formato e extraindo suas claims. Retorna vazio
     * quando o token é ausente, malformado ou não possui um {@code jti} válido.
     */
    public static Optional<TokenAcesso> analisar(String jwt) {
        if (jwt == null) {
            return Optional.empty();
        }
        String limpo = jwt.trim();
        if (!FORMATO_JWT.matcher(limpo).matches()) {
            return Optional.empty();
        }
        try {
            // Only the payload segment is decoded; the signature is not checked here. Invalid
            // Base64 throws IllegalArgumentException, caught below.
            byte[] payload = Base64.getUrlDecoder().decode(limpo.split("\\.")[1]);
            JsonNode claims = MAPPER.readTree(payload);
            // A missing or non-text jti becomes "" and then fails the format check.
            String jti = claims.path("jti").asText("");
            if (!FORMATO_JTI.matcher(jti).matches()) {
                return Optional.empty();
            }
            return Optional.of(new TokenAcesso(
                    limpo,
                    jti,
                    claims.path("url").asText(""),
                    claims.path("sub").asText("")));
        } catch (IllegalArgumentException | IOException e) {
            return Optional.empty();
        }
    }
}
