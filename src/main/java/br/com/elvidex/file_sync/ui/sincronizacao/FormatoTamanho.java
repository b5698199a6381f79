package br.com.elvidex.file_sync.ui.sincronizacao;

import java.util.Locale;

/**
 * Formatação (pt-BR) dos tamanhos e taxas de transferência exibidos na árvore.
 */
final class FormatoTamanho {
    private static final String[] UNIDADES = {"B", "KB", "MB", "GB", "TB"};

    private FormatoTamanho() {
    }

    /**
     * Tamanho absoluto com fator 1024 e padrão brasileiro ({@code 1,4 MB}).
     * Zero ou negativo vira travessão.
     */
    static String formatar(long bytes) {
        if (bytes <= 0) {
            return "—";
        }
        double valor = bytes;
        int indice = 0;
        // Stops at TB, so larger values show as thousands of TB.
        while (valor >= 1024 && indice < UNIDADES.length - 1) {
            valor /= 1024;
            indice++;
        }
        // Bytes are shown as integers; larger units get one decimal place, using a comma under
        // pt-BR, for example 1536 becomes "1,5 KB".
        String mascara = indice == 0 ? "%.0f %s" : "%.1f %s";
        return String.format(Locale.forLanguageTag("pt-BR"), mascara, valor, UNIDADES[indice]);
    }

    static String formatarTaxa(long bytesPorSegundo) {
        // Zero or negative rates return only the dash, without "/s".
        return bytesPorSegundo <= 0 ? "—" : formatar(bytesPorSegundo) + "/s";
    }
}
