package br.com.elvidex.file_sync.marca;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.prefs.Preferences;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Guarda a {@link Marca} entre as execuções.
 *
 * <p>Os metadados (e-mail, telefone e cor de fundo) vão nas Preferências do próprio Java, por
 * usuário. Já a logo fica num arquivo avulso {@code marca-logo.img} na pasta {@code ~/.file-sync}.
 */
@Slf4j
@Component
public class ArmazenamentoMarca {

    private static final String CHAVE_EMAIL = "marca.email";
    private static final String CHAVE_TELEFONE = "marca.telefone";
    private static final String CHAVE_COR_FUNDO = "marca.corFundo";

    private static final String DIRETORIO = ".file-sync";
    private static final String ARQUIVO_LOGO = "marca-logo.img";

    /**
     * The node path comes from this class's package, so moving the class to another package loses
     * the values already saved.
     */
    private final Preferences preferencias = Preferences.userNodeForPackage(ArmazenamentoMarca.class);

    /** Recupera a marca gravada; campos ausentes ficam vazios ou com a cor padrão. */
    public Marca obter() {
        String email = preferencias.get(CHAVE_EMAIL, "");
        String telefone = preferencias.get(CHAVE_TELEFONE, "");
        // Passing null here lets lerCor tell a missing key apart from a stored value.
        Color corFundo = lerCor(preferencias.get(CHAVE_COR_FUNDO, null));

        return new Marca(lerLogo(), corFundo, email, telefone);
    }

    /** Grava a marca informada, sobrescrevendo a anterior. */
    public void salvar(Marca marca) {
        preferencias.put(CHAVE_EMAIL, marca.email() == null ? "" : marca.email());
        preferencias.put(CHAVE_TELEFONE, marca.telefone() == null ? "" : marca.telefone());
        // Only RGB is saved, so any alpha in the color is dropped, e.g. a translucent red is saved
        // as "#FF0000".
        preferencias.put(CHAVE_COR_FUNDO, paraHex(marca.corFundoOuPadrao()));

        salvarLogo(marca.logo());
    }

    private byte[] lerLogo() {
        Path arquivo = caminhoLogo();
        // Having no file, or one that cannot be read, is a normal case and yields a brand without
        // its own logo.
        if (!Files.isReadable(arquivo)) {
            return null;
        }
        try {
            return Files.readAllBytes(arquivo);
        } catch (IOException e) {
            // Read failures only log a warning; the brand still loads, just without a logo.
            log.warn("Não foi possível ler a logo em cache ({}): {}", arquivo, e.getMessage());
            return null;
        }
    }

    private void salvarLogo(byte[] logo) {
        Path arquivo = caminhoLogo();
        try {
            // Sem logo, a foto anterior não pode ficar sobrando para reaparecer depois.
            if (logo == null || logo.length == 0) {
                Files.deleteIfExists(arquivo);
                return;
            }
            // The folder may not exist yet on the first save.
            Files.createDirectories(arquivo.getParent());
            Files.write(arquivo, logo);
        } catch (IOException e) {
            // A failed write is not reported to the caller, so the preferences may be saved while
            // the logo is not.
            log.warn("Não foi possível gravar a logo em cache ({}): {}", arquivo, e.getMessage());
        }
    }

    /**
     * Pasta da aplicação, sob o diretório pessoal do usuário
     *
     * @return o caminho da logo salva pelo usuário
     */
    private Path caminhoLogo() {
        return Path.of(System.getProperty("user.home"), DIRETORIO, ARQUIVO_LOGO);
    }

    private Color lerCor(String hex) {
        if (hex == null || hex.isBlank()) {
            return Marca.COR_FUNDO_PADRAO;
        }
        try {
            // Color.decode takes "#RRGGBB" as well as decimal or "0x" forms, so the output of
            // paraHex reads back as the same color.
            return Color.decode(hex);
        } catch (NumberFormatException e) {
            // Valor corrompido nas preferências: melhor cair no padrão que deixar a aplicação cair.
            return Marca.COR_FUNDO_PADRAO;
        }
    }

    private String paraHex(Color cor) {
        return String.format("#%02X%02X%02X", cor.getRed(), cor.getGreen(), cor.getBlue());
    }
}
