/*
 * Lists a file's five sync states, each with a Portuguese display label returned by getRotulo.
 */
package br.com.elvidex.file_sync.modelo;

/**
 * Status de sincronização de um arquivo.
 */
public enum StatusSincronizacao {

    SINCRONIZADO("Sincronizado"),
    PENDENTE("Pendente"),
    BAIXANDO("Baixando"),
    PAUSADO("Pausado"),
    ERRO("Erro");

    private final String rotulo;

    StatusSincronizacao(String rotulo) {
        this.rotulo = rotulo;
    }

    public String getRotulo() {
        return rotulo;
    }
}
