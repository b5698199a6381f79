/*
 * Checks extracting the file name from a Content-Disposition header value.
 */
package br.com.elvidex.file_sync.servidor;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class ContentDispositionTest {

    @Test
    void extraiONomePreferindoAFormaCodificada() {
        // The filename* parameter, matched even in upper case, is percent-decoded as UTF-8 and
        // preferred over the plain filename.
        assertThat(ContentDisposition.extrairNomeArquivo(
                "attachment; filename=\"relat_rio.pdf\"; FILENAME*=UTF-8''relat%C3%B3rio%20final.pdf"))
                .contains("relatório final.pdf");
        assertThat(ContentDisposition.extrairNomeArquivo("attachment; filename=\"a b.txt\"")).contains("a b.txt");
        // An unquoted name ends at the next ';'.
        assertThat(ContentDisposition.extrairNomeArquivo("attachment; filename=nota.txt; size=3")).contains("nota.txt");
        // A header with no file name, or no header at all, gives an empty Optional rather than
        // null or an exception.
        assertThat(ContentDisposition.extrairNomeArquivo("attachment")).isEmpty();
        assertThat(ContentDisposition.extrairNomeArquivo(null)).isEmpty();
    }
}
