package br.com.elvidex.file_sync.marca;

import java.awt.Color;
import java.awt.Image;
import java.net.URL;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Identidade visual do cliente: logo, cor de fundo e dados de contato.
 *
 * <p>Sem logo própria, é usada a logo embutida no recurso {@value #RECURSO_LOGO_PRODUTO}.
 *
 * @param logo     conteúdo binário da logo (pode ser {@code null})
 * @param corFundo cor aplicada ao fundo
 * @param email    e-mail de contato exibido na tela
 * @param telefone telefone de contato exibido na tela
 */
public record Marca(byte[] logo, Color corFundo, String email, String telefone) {

    public static final Color COR_FUNDO_PADRAO = Color.BLACK;
    private static final String RECURSO_LOGO_PRODUTO = "/assets/logo-client.png";

    /**
     * Luminância acima da qual o fundo conta como claro.
     */
    private static final double LIMIAR_LUMINANCIA = 0.5;

    /**
     * Marca neutra, usada enquanto os dados da marca ainda não foram informados
     *
     * @return marca sem logo, com fundo preto e sem contato
     */
    public static Marca padrao() {
        return new Marca(null, COR_FUNDO_PADRAO, "", "");
    }

    /**
     * Avalia se há algum dado de contato para exibir
     *
     * @return se há algum dado de contato
     */
    public boolean temContato() {
        // Whitespace-only fields count as empty, because textoContato trims them.
        return !textoContato().isEmpty();
    }

    /**
     * Junta e-mail e telefone numa linha só, pulando o que estiver vazio
     *
     * @return contato no formato exibido na tela (e-mail • telefone)
     */
    public String textoContato() {
        String mail = Objects.requireNonNullElse(email, "").trim();
        String fone = Objects.requireNonNullElse(telefone, "").trim();

        if (mail.isEmpty()) {
            return fone;
        }
        // Examples: only a phone gives "1234"; both give "a@b  •  1234", with two spaces on each
        // side of the bullet.
        return fone.isEmpty() ? mail : mail + "  •  " + fone;
    }

    /**
     * Carrega a logo como ícone para ocupar a altura pedida, preservando a proporção do original.
     *
     * @param altura altura desejada, em pixels
     * @return ícone pronto para {@link javax.swing.JLabel}, ou {@code null} se não houver logo
     * válida
     */
    public Icon icone(int altura) {
        ImageIcon original = carregarOriginal();
        // This guard also prevents a division by zero in the next line.
        if (original == null || original.getIconHeight() <= 0) {
            return null;
        }

        // The width keeps the aspect ratio, e.g. a 400x100 logo at altura 50 becomes 200 wide.
        int largura = Math.round(original.getIconWidth() * ((float) altura / original.getIconHeight()));
        Image redimensionada = original.getImage().getScaledInstance(largura, altura, Image.SCALE_SMOOTH);
        return new ImageIcon(redimensionada);
    }

    /**
     * Decide de onde vem a imagem: prioriza a logo do cliente, se for uma imagem válida
     *
     * <p>Caso contrário, usa a logo embutida nos recursos da aplicação
     *
     * @return origem da imagem, ou {@code null} se nenhuma estiver disponível
     */
    private ImageIcon carregarOriginal() {
        if (logo != null && logo.length > 0) {
            ImageIcon doServidor = new ImageIcon(logo);
            // A byte array that does not decode gives width -1, so corrupt data falls back to the
            // embedded logo instead of showing an empty icon.
            if (doServidor.getIconWidth() > 0) {
                return doServidor;
            }
        }

        URL recurso = Marca.class.getResource(RECURSO_LOGO_PRODUTO);
        return recurso == null ? null : new ImageIcon(recurso);
    }

    /**
     * Cor de fundo com fallback para {@link #COR_FUNDO_PADRAO}
     *
     * @return cor de fundo (resolvida)
     */
    public Color corFundoOuPadrao() {
        return Objects.requireNonNullElse(corFundo, COR_FUNDO_PADRAO);
    }

    /**
     * Cor do texto principal sobre o {@link #corFundoOuPadrao() fundo da marca}: escura em fundos
     * claros e clara em fundos escuros
     *
     * @return cor do texto principal
     */
    public Color corTexto() {
        return fundoClaro() ? new Color(28, 28, 28) : new Color(228, 228, 228);
    }

    /**
     * Cor do texto acessório sobre o {@link #corFundoOuPadrao() mesmo fundo}
     *
     * <p>A versão esmaecida do {@link #corTexto()} principal
     *
     * @return cor do texto secundário
     */
    public Color corTextoSecundario() {
        return fundoClaro() ? new Color(90, 90, 90) : new Color(154, 154, 154);
    }

    /**
     * Mede, pela luminância relativa, a "claridade" do {@link #corFundoOuPadrao() fundo da marca}
     *
     * <p>Ignora o canal alfa e usa os pesos de luminância da ITU-R BT.709
     */
    private boolean fundoClaro() {
        Color fundo = corFundoOuPadrao();
        // Example: pure white gives 1.0 and pure black 0.0; pure green (0,255,0) gives about
        // 0.715, so it counts as light.
        double luminancia = (0.2126 * fundo.getRed() + 0.7152 * fundo.getGreen() + 0.0722 * fundo.getBlue()) / 255.0;
        // A value of exactly 0.5 counts as dark.
        return luminancia > LIMIAR_LUMINANCIA;
    }
}
