package br.com.elvidex.file_sync.servidor;

import java.util.List;

/**
 * DTO de leitura do {@code GET /drive} do drive-service.
 * <p>
 * Espelha o JSON servido. Campos ausentes no JSON chegam como {@code null}.
 *
 * @param descricao nome-raiz da entrega, usado como inbox no cliente
 * @param cliente   nome amigável do cliente
 * @param whatsapp  WhatsApp de contato
 * @param email     e-mail de contato
 * @param expiraEm  momento de expiração, em ISO-8601; pode ser {@code null}
 * @param marca     identidade visual da empresa fornecedora — ver {@link MarcaJson}
 * @param itens     filhos imediatos da raiz do drive
 */
public record ArvoreServidorJson(
        String descricao,
        String cliente,
        String whatsapp,
        String email,
        String expiraEm,
        MarcaJson marca,
        List<ItemJson> itens
) {

    /**
     * Um nó do drive — {@link #pasta() pasta} ou arquivo folha.
     *
     * @param nome         nome do nó
     * @param pasta        {@code true} quando o nó é diretório
     * @param filhos       nós-filhos de uma pasta
     * @param tokenFile    identificador hexadecimal de 16 dígitos usado no download
     * @param tamanhoBytes tamanho do arquivo em bytes
     */
    public record ItemJson(
            String nome,
            boolean pasta,
            List<ItemJson> filhos,
            String tokenFile,
            long tamanhoBytes
    ) {
    }

    /**
     * Identidade visual da empresa que entrega os arquivos.
     *
     * @param email     e-mail de contato
     * @param telefone  telefone de contato, em qualquer formato legível
     * @param logoBase64 logo em base64 (aceita prefixo {@code data:...;base64,})
     * @param logoTipo  tipo de mídia da logo
     * @param corFundo  cor de fundo no formato aceito por {@code Color.decode} (ex.: {@code #D0C2FF});
     *                  sem valor, usa {@code Marca.COR_FUNDO_PADRAO}
     */
    public record MarcaJson(
            String email,
            String telefone,
            String logoBase64,
            String logoTipo,
            String corFundo
    ) {
    }
}
