package br.com.elvidex.file_sync.ui.sincronizacao;

/**
 * Medidas do layout virtual de colunas da {@code JTree}: larguras fixas por
 * coluna, indentação de hierarquia e as larguras derivadas da linha e da tela.
 */
final class ColunasArvore {
    static final int CHECKBOX = 15;
    static final int ICONE = 18;
    static final int NOME = 230;
    static final int TAMANHO = 70;
    static final int PROGRESSO = 120;
    static final int STATUS = 110;

    private static final int INDENTACAO_POR_NIVEL = 19;
    /** Profundidade máxima considerada na largura alvo da linha. */
    private static final int PROFUNDIDADE_MAXIMA = 10;
    /** Margem somada à largura alvo da linha. */
    private static final int MARGEM_EXTRA = 130;

    /** Soma das larguras de todas as colunas. */
    private static final int SOMA_COLUNAS_FIXAS = CHECKBOX + ICONE + NOME + TAMANHO + PROGRESSO + STATUS;
    /** Insets horizontais do renderer (4 × 6px + 3 × 8px) + borda esquerda 4 + direita 6. */
    private static final int ESPACAMENTOS = 58;
    /** Largura natural da linha sem recuo: 621 = 563 + 58. */
    private static final int NATURAL = SOMA_COLUNAS_FIXAS + ESPACAMENTOS;

    /** Largura que toda linha da árvore alvo ocupa (recuo por nível entra na conta). */
    static final int LARGURA_LINHA_ALVO = NATURAL + PROFUNDIDADE_MAXIMA * INDENTACAO_POR_NIVEL + MARGEM_EXTRA;
    /** Largura da coluna do nome no cabeçalho. */
    static final int NOME_CABECALHO = 550;
    /** Largura mínima da tela. */
    static final int LARGURA_MINIMA_TELA = 1101;

    private ColunasArvore() {
    }
}
