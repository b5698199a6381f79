package br.com.elvidex.file_sync.modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Representa um nó da árvore de arquivos, que pode ser tanto uma pasta quanto um arquivo.
 *
 * <p>O nó mantém o estado de seleção/sincronização e calcula os valores agregados
 * (progresso, tamanho, seleção) a partir da subárvore de descendentes
 */
public class NoArquivo {

    /**
     * Only ARQUIVO nodes use their own size, progress, status and selection; a PASTA derives all
     * of these from its children.
     */
    public enum Tipo {PASTA, ARQUIVO}

    /**
     * Estado visual da caixa de seleção de um nó.
     */
    public enum EstadoSelecao {MARCADO, PARCIAL, DESMARCADO}

    private final String nome;
    private final Tipo tipo;
    private final String extensao;
    private final long tamanhoBytes;

    /**
     * The list is mutable only through comFilhos; getFilhos returns a read-only view of it.
     */
    private final List<NoArquivo> filhos = new ArrayList<>();

    private StatusSincronizacao status;
    private int progresso;
    private long bytesPorSegundo;
    private boolean selecionado;

    /** Identificador da origem no servidor de arquivos. */
    private String tokenFile;

    /** Caminho relativo do arquivo. */
    private String caminhoRelativo;

    private NoArquivo(String nome, Tipo tipo, String extensao, long tamanhoBytes,
                      StatusSincronizacao status, int progresso) {
        this.nome = nome;
        this.tipo = tipo;
        this.extensao = extensao;
        this.tamanhoBytes = tamanhoBytes;
        this.status = status;
        this.progresso = progresso;
    }

    /** Cria uma pasta vazia; os filhos são adicionados via {@link #comFilhos(NoArquivo...)}. */
    public static NoArquivo pasta(String nome) {
        return new NoArquivo(nome, Tipo.PASTA, null, 0L, StatusSincronizacao.SINCRONIZADO, 0);
    }

    /** Cria um arquivo com dados próprios de tamanho, extensão, status e progresso. */
    public static NoArquivo arquivo(String nome, String extensao, long tamanhoBytes,
                                    StatusSincronizacao status, int progresso) {
        return new NoArquivo(nome, Tipo.ARQUIVO, extensao, tamanhoBytes, status, progresso);
    }

    /** Anexa filhos ao nó e devolve ele mesmo, permitindo o encadeamento na montagem. */
    public NoArquivo comFilhos(NoArquivo... filhosNovos) {
        // No checks are made for nulls, duplicates or cycles; a cycle would make every recursive
        // aggregate loop forever.
        Collections.addAll(this.filhos, filhosNovos);
        return this;
    }

    /** Define o token da origem no servidor e devolve o nó. */
    public NoArquivo comOrigem(String tokenFile) {
        this.tokenFile = tokenFile;
        return this;
    }

    public NoArquivo comCaminhoRelativo(String caminhoRelativo) {
        this.caminhoRelativo = caminhoRelativo;
        return this;
    }

    public boolean isPasta() {
        return tipo == Tipo.PASTA;
    }

    public String getNome() {
        return nome;
    }

    public String getExtensao() {
        return extensao;
    }

    public String getTokenFile() {
        return tokenFile;
    }

    public String getCaminhoRelativo() {
        return caminhoRelativo;
    }

    public List<NoArquivo> getFilhos() {
        return Collections.unmodifiableList(filhos);
    }

    public StatusSincronizacao getStatus() {
        return status;
    }

    public void setStatus(StatusSincronizacao status) {
        this.status = status;
    }

    public void setProgresso(int progresso) {
        this.progresso = progresso;
    }

    public long getBytesPorSegundo() {
        return bytesPorSegundo;
    }

    public void setBytesPorSegundo(long bytesPorSegundo) {
        this.bytesPorSegundo = bytesPorSegundo;
    }

    public boolean isSelecionado() {
        return selecionado;
    }

    /** Tamanho total: o próprio tamanho para arquivos e a soma da subárvore para pastas. */
    public long getTamanhoBytes() {
        if (tipo == Tipo.ARQUIVO) {
            return tamanhoBytes;
        }
        // An empty folder has size 0, and this is recalculated on every call, so each call walks
        // the whole subtree.
        return filhos.stream().mapToLong(NoArquivo::getTamanhoBytes).sum();
    }

    /** Progresso ponderado pelo tamanho: arquivos grandes pesam mais que pequenos. */
    public int getProgresso() {
        if (tipo == Tipo.ARQUIVO) {
            return progresso;
        }
        // Sizes are used as weights, e.g. files of 900 B at 100% and 100 B at 0% give 90%, not
        // 50%.
        long total = getTamanhoBytes();
        // A folder that is empty or holds only zero-byte files reports 0%, even if those files are
        // done.
        if (total == 0L) {
            return 0;
        }
        double ponderado = filhos.stream()
                .mapToDouble(f -> f.getProgresso() * (double) f.getTamanhoBytes())
                .sum();
        // Zero-byte children carry no weight, so they never affect the result.
        return (int) Math.round(ponderado / total);
    }

    /** Estado da caixa de seleção, derivado da seleção dos descendentes folha. */
    public EstadoSelecao getEstadoSelecao() {
        if (tipo == Tipo.ARQUIVO) {
            return selecionado ? EstadoSelecao.MARCADO : EstadoSelecao.DESMARCADO;
        }
        if (filhos.isEmpty()) {
            // An empty folder can never be MARCADO, so alternarSelecao on it always asks to mark
            // and nothing changes.
            return EstadoSelecao.DESMARCADO;
        }
        boolean algumMarcado = false;
        boolean algumNaoMarcado = false;
        for (NoArquivo filho : filhos) {
            EstadoSelecao estado = filho.getEstadoSelecao();
            // Any PARCIAL child counts both as marked and as unmarked, so it makes the parent
            // PARCIAL.
            if (estado != EstadoSelecao.DESMARCADO) {
                algumMarcado = true;
            }
            if (estado != EstadoSelecao.MARCADO) {
                algumNaoMarcado = true;
            }
        }
        if (algumMarcado && algumNaoMarcado) {
            return EstadoSelecao.PARCIAL;
        }
        return algumMarcado ? EstadoSelecao.MARCADO : EstadoSelecao.DESMARCADO;
    }

    /** Alterna a seleção: só marca tudo quando o nó não está inteiramente marcado. */
    public void alternarSelecao() {
        // PARCIAL or DESMARCADO marks everything; only a fully marked node is cleared.
        marcarDescendentes(getEstadoSelecao() != EstadoSelecao.MARCADO);
    }

    /** Propaga o estado de seleção para a subárvore, inclusive no próprio nó folha. */
    public void marcarDescendentes(boolean selecionado) {
        if (tipo == Tipo.ARQUIVO) {
            this.selecionado = selecionado;
            return;
        }
        // Folders keep no selection of their own, so their state is always derived from the
        // leaves.
        filhos.forEach(f -> f.marcarDescendentes(selecionado));
    }

    /** Verifica recursivamente se algum arquivo da subárvore está no status informado. */
    public boolean temDescendenteComStatus(StatusSincronizacao statusProcurado) {
        if (tipo == Tipo.ARQUIVO) {
            return status == statusProcurado;
        }
        // An empty folder returns false for any status.
        return filhos.stream().anyMatch(f -> f.temDescendenteComStatus(statusProcurado));
    }

    /** Conta os arquivos (folhas) presentes na subárvore. */
    public int contarArquivos() {
        if (tipo == Tipo.ARQUIVO) {
            return 1;
        }
        return filhos.stream().mapToInt(NoArquivo::contarArquivos).sum();
    }

    /** Conta os arquivos da subárvore que estão com status {@code SINCRONIZADO}. */
    public int contarSincronizados() {
        if (tipo == Tipo.ARQUIVO) {
            // An empty folder counts 0 files and 0 synced, so a sync ratio needs a zero check.
            return status == StatusSincronizacao.SINCRONIZADO ? 1 : 0;
        }
        return filhos.stream().mapToInt(NoArquivo::contarSincronizados).sum();
    }

    /** Lista, em ordem de travessia, todos os arquivos da subárvore com seleção marcada. */
    public List<NoArquivo> listarArquivosSelecionados() {
        List<NoArquivo> resultado = new ArrayList<>();
        coletarSelecionados(resultado);
        return resultado;
    }

    private void coletarSelecionados(List<NoArquivo> destino) {
        if (tipo == Tipo.ARQUIVO) {
            if (selecionado) {
                // The order is depth-first, following the order in which children were added.
                destino.add(this);
            }
            return;
        }
        filhos.forEach(f -> f.coletarSelecionados(destino));
    }
}
