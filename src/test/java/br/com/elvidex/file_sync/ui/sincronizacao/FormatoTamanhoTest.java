package br.com.elvidex.file_sync.ui.sincronizacao;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class FormatoTamanhoTest {

    @Test
    void formataEmBase1024NoPadraoBrasileiro() {
        assertThat(FormatoTamanho.formatar(0)).isEqualTo("—");
        assertThat(FormatoTamanho.formatar(1023)).isEqualTo("1023 B");
        assertThat(FormatoTamanho.formatar(1536)).isEqualTo("1,5 KB");
        assertThat(FormatoTamanho.formatar(5L << 50)).isEqualTo("5120,0 TB");
        assertThat(FormatoTamanho.formatarTaxa(3 << 20)).isEqualTo("3,0 MB/s");
        assertThat(FormatoTamanho.formatarTaxa(0)).isEqualTo("—");
    }
}
