package br.com.elvidex.file_sync.ui.componentes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Cartão que agrupa um bloco da tela: uma faixa fina na cor de destaque à esquerda e o conteúdo
 * ao lado, num {@link BorderLayout}. Sem borda do chamador, usa um espaçamento interno pequeno.
 */
public class CartaoDestaque extends JPanel {

    private static final int LARGURA_FAIXA = 3;

    private final Color destaque;

    public CartaoDestaque(Color destaque) {
        super(new BorderLayout());
        this.destaque = destaque;
        // The 14px left inset keeps the content clear of the 3px bar, which is drawn inside that
        // inset.
        setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 12));
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The background is filled first so that it does not cover the bar drawn after it.
        super.paintComponent(g);
        // The bar is painted here rather than as a border, so a caller's setBorder keeps it.
        g.setColor(destaque);
        g.fillRect(0, 0, LARGURA_FAIXA, getHeight());
    }
}
