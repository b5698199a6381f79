package br.com.elvidex.file_sync.servidor;

import br.com.elvidex.file_sync.marca.Marca;
import br.com.elvidex.file_sync.modelo.NoArquivo;
import br.com.elvidex.file_sync.modelo.StatusSincronizacao;

import java.awt.Color;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Base64;

/**
 * Converte a árvore servida pela API em memória do cliente ({@link NoArquivo}).
 * <p>
 * Nomes são exibidos como vêm do JSON; os caminhos relativos usam nomes sanitizados para
 * o sistema de arquivos local. A raiz leva a {@code descricao} da entrega, e a marca
 * da empresa fornecedora vem separada no {@link Resultado}.
 */
public final class ConversorArvoreServidor {

    private ConversorArvoreServidor() {
    }

    /**
     * @param raiz      nó sintético que representa a raiz da caixa de entrada; seus
     *                  filhos são os arquivos e as pastas dela
     * @param descricao nome-raiz da entrega, usado como inbox no cliente
     * @param cliente   nome amigável do cliente
     * @param whatsapp  WhatsApp de contato; pode ser {@code null}
     * @param email     e-mail de contato; pode ser {@code null}
     * @param expiraEm  momento de expiração; {@code null} quando ausente ou inválido
     * @param marca     identidade visual da empresa fornecedora; nunca {@code null}
     *                  (sem marca no JSON, vale {@link Marca#padrao()})
     */
    public record Resultado(String descricao, String cliente, String whatsapp, String email,
                            Instant expiraEm, Marca marca, NoArquivo raiz) {
    }

    /**
     * Converte o {@code GET /drive} completo.
     *
     * @param arvore árvore conforme o servidor respondeu
     * @return raiz, nomes e metadados — bem como a marca da empresa fornecedora
     */
    public static Resultado converter(ArvoreServidorJson arvore) {
        // A null descricao still produces a root node. The display name is whatever
        // NoArquivo.pasta does with null.
        NoArquivo raiz = NoArquivo.pasta(arvore.descricao());
        if (arvore.itens() != null) {
            // Top-level items start with an empty prefix, so their relative path is just the
            // sanitized name, with no leading slash.
            arvore.itens().forEach(item -> raiz.comFilhos(converter(item, "")));
        }
        return new Resultado(arvore.descricao(), arvore.cliente(), arvore.whatsapp(), arvore.email(),
                parsearExpiraEm(arvore.expiraEm()), converterMarca(arvore.marca()), raiz);
    }

    /** Sem {@code marca} no JSON, a entrega usa a identidade padrão. */
    private static Marca converterMarca(ArvoreServidorJson.MarcaJson marca) {
        if (marca == null) {
            return Marca.padrao();
        }
        return new Marca(decodificarLogo(marca.logoBase64()), parsearCor(marca.corFundo()), marca.email(), marca.telefone());
    }

    private static byte[] decodificarLogo(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        // Everything up to the first comma is dropped, which strips a "data:image/png;base64,"
        // prefix. Whitespace and line breaks are then removed before decoding.
        String limpo = base64.contains(",") ? base64.substring(base64.indexOf(',') + 1) : base64;
        try {
            return Base64.getDecoder().decode(limpo.replaceAll("\\s+", ""));
        } catch (IllegalArgumentException base64Invalido) {
            // A logo with invalid base64 becomes null and does not fail the conversion of the
            // tree.
            return null;
        }
    }

    private static Color parsearCor(String hex) {
        if (hex == null || hex.isBlank()) {
            return Marca.COR_FUNDO_PADRAO;
        }
        try {
            // Color.decode accepts "#RRGGBB", "0x" prefixes and decimal or octal numbers. Any
            // value that is not a number falls back to the default color.
            return Color.decode(hex.trim());
        } catch (NumberFormatException corInvalida) {
            return Marca.COR_FUNDO_PADRAO;
        }
    }

    private static NoArquivo converter(ArvoreServidorJson.ItemJson item, String prefixo) {
        String nomeSeguro = sanitizarNome(item.nome());
        String caminho = prefixo.isEmpty() ? nomeSeguro : prefixo + "/" + nomeSeguro;

        if (item.pasta()) {
            // The folder keeps the original name for display. Only the path passed to its children
            // uses the sanitized name.
            NoArquivo pasta = NoArquivo.pasta(item.nome());
            if (item.filhos() != null) {
                item.filhos().forEach(filho -> pasta.comFilhos(converter(filho, caminho)));
            }
            return pasta;
        }
        return NoArquivo
                .arquivo(item.nome(), extrairExtensao(item.nome()), item
                        .tamanhoBytes(), StatusSincronizacao.PENDENTE, 0)
                .comOrigem(item.tokenFile())
                .comCaminhoRelativo(caminho);
    }

    /**
     * Sanitiza o nome de origem para torná-lo seguro como pasta/arquivo no HD.
     * <ul>
     * <li>Caracteres proibidos → substituídos por {@code _}.</li>
     * <li>Pontos/espaços finais (proibidos no Windows em nomes de pasta/arquivo) → removidos.</li>
     * <li>Vazio após sanitizar, ou {@code ..} → {@code _}.</li>
     * </ul>
     */
    private static String sanitizarNome(String nome) {
        if (nome == null) return "_";
        // Both separators are replaced, so a single name can never create a subfolder or leave the
        // inbox.
        String limpo = nome.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // Pontos/espaços finais têm significado especial (e são proibidos) no Windows
        limpo = limpo.replaceAll("[. ]+$", "");
        if (limpo.isBlank() || limpo.equals("..")) {
            return "_";
        }
        return limpo;
    }

    /** {@code null} quando o valor está ausente ou não é ISO-8601 válido. */
    private static Instant parsearExpiraEm(String expiraEm) {
        if (expiraEm == null || expiraEm.isBlank()) {
            return null;
        }
        try {
            return Instant.parse(expiraEm);
        } catch (DateTimeParseException formatoInvalido) {
            return null;
        }
    }

    private static String extrairExtensao(String nome) {
        int ponto = nome.lastIndexOf('.');
        // A final dot or a missing dot gives an empty extension. For example, "a.tar.gz" gives
        // "gz" and ".bashrc" gives "bashrc".
        return (ponto < 0 || ponto == nome.length() - 1) ? "" : nome.substring(ponto + 1);
    }
}
