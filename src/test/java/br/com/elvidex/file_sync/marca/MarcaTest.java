/*
 * Checks how Marca picks text colours from its background and how it builds the contact line.
 */
package br.com.elvidex.file_sync.marca;

import static org.assertj.core.api.Assertions.assertThat;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class MarcaTest {

    @Test
    void textoEscuroEmFundoClaroEClaroEmFundoEscuro() {
        // A null background counts as dark here: the expected text colours are the light pair, 228
        // and 154.
        Marca clara = new Marca(null, new Color(0, 255, 0), "", "");
        Marca escura = new Marca(null, null, "", "");

        assertThat(clara.corTexto()).isEqualTo(new Color(28, 28, 28));
        assertThat(clara.corTextoSecundario()).isEqualTo(new Color(90, 90, 90));
        assertThat(escura.corTexto()).isEqualTo(new Color(228, 228, 228));
        assertThat(escura.corTextoSecundario()).isEqualTo(new Color(154, 154, 154));
        // Pure blue gets the same light text as the dark default, while pure green at the same
        // maximum channel gets dark text. So the choice does not simply follow the largest
        // channel.
        assertThat(new Marca(null, new Color(0, 0, 255), "", "").corTexto()).isEqualTo(escura.corTexto());
    }

    @Test
    void linhaDeContatoPulaOQueEstaVazio() {
        // Both values are trimmed and joined by "  •  ".
        assertThat(new Marca(null, null, " a@b ", " 1234 ").textoContato()).isEqualTo("a@b  •  1234");
        assertThat(new Marca(null, null, null, "1234").textoContato()).isEqualTo("1234");
        assertThat(new Marca(null, null, "a@b", "  ").textoContato()).isEqualTo("a@b");
        // Blank or null fields are skipped, so two blank fields leave no contact at all.
        assertThat(new Marca(null, null, "  ", null).temContato()).isFalse();
    }
}
