/*
 * Checks how ConversorArvoreServidor turns the server's JSON tree into NoArquivo nodes plus the
 * delivery data: client, expiry and brand. The tests show two sets of names. Display names stay
 * exactly as the server sent them, while each relative path is built from sanitized folder and
 * file names. Malformed brand or date values fall back to defaults instead of failing.
 */
package br.com.elvidex.file_sync.servidor;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.elvidex.file_sync.marca.Marca;
import br.com.elvidex.file_sync.modelo.NoArquivo;
import br.com.elvidex.file_sync.modelo.StatusSincronizacao;
import br.com.elvidex.file_sync.servidor.ArvoreServidorJson.ItemJson;
import br.com.elvidex.file_sync.servidor.ArvoreServidorJson.MarcaJson;

import java.awt.Color;
import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConversorArvoreServidorTest {

    @Test
    void caminhosRelativosUsamNomesSanitizadosEExibemOsOriginais() {
        ItemJson arquivo = new ItemJson("relatório: final?.tar.gz", false, null, "0123456789abcdef", 900);
        ItemJson fuga = new ItemJson("..", false, null, "fedcba9876543210", 100);
        // The folder has no tokenFile and size 0. Its size comes only from its children.
        ItemJson pasta = new ItemJson("Notas <2026>. ", true, List.of(arquivo, fuga), null, 0);

        // A null brand, date and client are allowed. The root takes the delivery name.
        NoArquivo raiz = converter(new ArvoreServidorJson("Entrega", null, null, null, null, null, List.of(pasta))).raiz();

        assertThat(raiz.getNome()).isEqualTo("Entrega");
        NoArquivo noPasta = raiz.getFilhos().get(0);
        assertThat(noPasta.getNome()).isEqualTo("Notas <2026>. ");
        // The folder's size is the sum of its children: 900 + 100 = 1000.
        assertThat(noPasta.getTamanhoBytes()).isEqualTo(1000);
        NoArquivo noArquivo = noPasta.getFilhos().get(0);
        assertThat(noArquivo.getNome()).isEqualTo("relatório: final?.tar.gz");
        // ':', '?', '<' and '>' become '_'. The folder's trailing ". " is dropped from the path
        // but kept in the displayed name.
        assertThat(noArquivo.getCaminhoRelativo()).isEqualTo("Notas _2026_/relatório_ final_.tar.gz");
        // The extension is only the part after the last dot.
        assertThat(noArquivo.getExtensao()).isEqualTo("gz");
        assertThat(noArquivo.getTokenFile()).isEqualTo("0123456789abcdef");
        // Every converted file starts PENDENTE.
        assertThat(noArquivo.getStatus()).isEqualTo(StatusSincronizacao.PENDENTE);
        // A ".." name becomes "_", so the path stays inside the folder.
        assertThat(noPasta.getFilhos().get(1).getCaminhoRelativo()).isEqualTo("Notas _2026_/_");
    }

    @Test
    void marcaEDadosDaEntrega() {
        // The logo comes as a data: URL with an embedded line break, and the colour has spaces
        // around it. Both are expected to be accepted.
        MarcaJson marca = new MarcaJson("a@b", "1234", "data:image/png;base64,AQID\nBA==", "image/png", " #D0C2FF ");
        ConversorArvoreServidor.Resultado resultado = converter(new ArvoreServidorJson(
                "Entrega", "Maria", "5511987654321", "m@c", "2031-05-20T12:00:00Z", marca, null));

        // The bytes 1, 2, 3 and 4 expected here show that the data: prefix and the line break do
        // not reach the decoded logo.
        assertThat(resultado.marca().logo()).containsExactly(1, 2, 3, 4);
        assertThat(resultado.marca().corFundo()).isEqualTo(new Color(0xD0C2FF));
        assertThat(resultado.marca().textoContato()).isEqualTo("a@b  •  1234");
        // The expiry is read as an ISO-8601 instant.
        assertThat(resultado.expiraEm()).isEqualTo(Instant.parse("2031-05-20T12:00:00Z"));
        assertThat(resultado.cliente()).isEqualTo("Maria");
        // A null item list gives a root with no children rather than null.
        assertThat(resultado.raiz().getFilhos()).isEmpty();
    }

    @Test
    void valoresInvalidosCaemNoPadrao() {
        // These values cannot be parsed: invalid base64, a colour name instead of hex, and a
        // day/month/year date.
        MarcaJson marca = new MarcaJson(null, null, "não é base64!", null, "azul");
        ConversorArvoreServidor.Resultado resultado = converter(
                new ArvoreServidorJson(null, null, null, null, "20/05/2031", marca, List.of()));

        // Each one falls back on its own: the logo becomes null, the colour becomes
        // COR_FUNDO_PADRAO, and the expiry becomes null.
        assertThat(resultado.marca().logo()).isNull();
        assertThat(resultado.marca().corFundo()).isEqualTo(Marca.COR_FUNDO_PADRAO);
        assertThat(resultado.expiraEm()).isNull();
        // With no brand object at all, the whole brand equals Marca.padrao().
        assertThat(converter(new ArvoreServidorJson(null, null, null, null, null, null, null)).marca())
                .isEqualTo(Marca.padrao());
    }

    private static ConversorArvoreServidor.Resultado converter(ArvoreServidorJson arvore) {
        return ConversorArvoreServidor.converter(arvore);
    }
}
