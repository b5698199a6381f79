package br.com.elvidex.file_sync.ui.componentes;

import br.com.elvidex.file_sync.marca.Marca;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Cabeçalho superior das janelas: faixa com cor de fundo da marca, o logotipo
 * (alinhado à esquerda, por altura fixa) e zona direita opcional.
 */
public final class Masthead {
    private static final int ALTURA_LOGO = 40;

    private Masthead() {
    }

    /**
     * @param conteudoDireita componente opcional alinhado à direita; pode ser {@code null}
     */
    public static JPanel criar(JComponent conteudoDireita, Marca marca) {
        var masthead = new JPanel(new BorderLayout());
        masthead.setBackground(marca.corFundoOuPadrao());
        masthead.setBorder(BorderFactory.createEmptyBorder(6, 16, 6, 16));

        // A null icon leaves the west side empty; the band still renders with only its background
        // and any right-side content.
        Icon logo = marca.icone(ALTURA_LOGO);
        if (logo != null) {
            masthead.add(new JLabel(logo), BorderLayout.WEST);
        }
        if (conteudoDireita != null) {
            // Non-opaque so the brand background shows through the caller's component instead of
            // its own fill.
            conteudoDireita.setOpaque(false);
            masthead.add(conteudoDireita, BorderLayout.EAST);
        }
        return masthead;
    }
}
