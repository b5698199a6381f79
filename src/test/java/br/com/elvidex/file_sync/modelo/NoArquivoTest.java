/*
 * Checks how a folder NoArquivo aggregates its descendants and the three-state checkbox logic. The
 * fields are rebuilt for each test by JUnit's per-method instance lifecycle, so the selections
 * toggled in one test do not carry over to the other.
 */
package br.com.elvidex.file_sync.modelo;

import static org.assertj.core.api.Assertions.assertThat;

import br.com.elvidex.file_sync.modelo.NoArquivo.EstadoSelecao;

import org.junit.jupiter.api.Test;

class NoArquivoTest {

    private final NoArquivo grande = NoArquivo.arquivo("grande.iso", "iso", 900, StatusSincronizacao.SINCRONIZADO, 100);
    private final NoArquivo pequeno = NoArquivo.arquivo("leia.txt", "txt", 100, StatusSincronizacao.PENDENTE, 0);
    private final NoArquivo vazio = NoArquivo.arquivo("vazio.txt", "txt", 0, StatusSincronizacao.SINCRONIZADO, 100);
    private final NoArquivo pasta = NoArquivo.pasta("docs").comFilhos(grande, NoArquivo.pasta("sub").comFilhos(pequeno, vazio));

    @Test
    void pastaSomaTamanhosEPonderaOProgressoPeloTamanho() {
        assertThat(pasta.getTamanhoBytes()).isEqualTo(1000);
        // Progress is weighted by size: (900·100 + 100·0 + 0·100) / 1000 = 90. The empty
        // synchronized file adds nothing to the weight.
        assertThat(pasta.getProgresso()).isEqualTo(90);
        // grande and vazio are SINCRONIZADO and pequeno is PENDENTE, so 2 of the 3 files count.
        assertThat(pasta.contarSincronizados()).isEqualTo(2);
        assertThat(pasta.contarArquivos()).isEqualTo(3);
        assertThat(pasta.temDescendenteComStatus(StatusSincronizacao.PENDENTE)).isTrue();
        // A folder with no bytes reports 0 rather than dividing by zero.
        assertThat(NoArquivo.pasta("vazia").getProgresso()).isZero();
    }

    @Test
    void selecaoEmTresEstados() {
        pequeno.alternarSelecao();
        // Only one of the three descendant files is selected, so the folder is PARCIAL.
        assertThat(pasta.getEstadoSelecao()).isEqualTo(EstadoSelecao.PARCIAL);
        assertThat(pasta.listarArquivosSelecionados()).containsExactly(pequeno);

        // Toggling a PARCIAL folder selects every file below it.
        pasta.alternarSelecao();
        assertThat(pasta.getEstadoSelecao()).isEqualTo(EstadoSelecao.MARCADO);
        // Files are listed depth first in child order, with the nested folder's files after
        // grande.
        assertThat(pasta.listarArquivosSelecionados()).containsExactly(grande, pequeno, vazio);

        pasta.alternarSelecao();
        assertThat(pasta.getEstadoSelecao()).isEqualTo(EstadoSelecao.DESMARCADO);
        assertThat(pasta.listarArquivosSelecionados()).isEmpty();
        // A folder with no files reports DESMARCADO.
        assertThat(NoArquivo.pasta("vazia").getEstadoSelecao()).isEqualTo(EstadoSelecao.DESMARCADO);
    }
}
