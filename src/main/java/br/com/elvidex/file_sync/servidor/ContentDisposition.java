package br.com.elvidex.file_sync.servidor;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Extrai o nome do arquivo do header {@code Content-Disposition} do servidor. */
final class ContentDisposition {

    private static final Pattern FILENAME_RFC5987 =
            Pattern.compile("filename\\*\\s*=\\s*utf-8''([^;]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME_SIMPLES =
            Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private ContentDisposition() {
    }

    static Optional<String> extrairNomeArquivo(String header) {
        if (header == null || header.isBlank()) {
            return Optional.empty();
        }
        Matcher rfc5987 = FILENAME_RFC5987.matcher(header);
        // The filename* form is tried first, so when both forms are present it takes priority.
        // Only the utf-8 charset is recognized, and the value is percent-decoded as UTF-8. A
        // literal "+" is kept: it is allowed unescaped there, and the form decoder would make it a space.
        if (rfc5987.find()) {
            return Optional.of(URLDecoder.decode(rfc5987.group(1).trim().replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        Matcher simples = FILENAME_SIMPLES.matcher(header);
        if (simples.find()) {
            return Optional.of(simples.group(1).trim());
        }
        return Optional.empty();
    }
}
