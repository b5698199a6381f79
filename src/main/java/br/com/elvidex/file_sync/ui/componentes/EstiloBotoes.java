package br.com.elvidex.file_sync.ui.componentes;

import java.awt.Color;
import java.awt.Insets;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Padrão visual dos botões "badge": um ícone de badge arredondado à esquerda, texto ao lado,
 * visual flat de botão de barra de ferramentas. A aparência muda só de cor — cor indicada
 * habilitado, cinza padronizado desabilitado — sem alterar tamanho.
 */
public final class EstiloBotoes {
    private EstiloBotoes() {}

    /**
     * {@code fabricaBadge} deve ser um método de {@link FabricaIcones} que fabrica o badge na
     * cor indicada (ex.: {@code FabricaIcones::badgeIniciar}).
     */
    public static void aplicarBadge(JButton botao, Function<Color, Icon> fabricaBadge, Color corAtivo) {
        // Both icons are built in advance from the same factory, so enabled and disabled differ
        // only in color, with identical size and shape.
        botao.setIcon(fabricaBadge.apply(corAtivo));
        botao.setDisabledIcon(fabricaBadge.apply(FabricaIcones.COR_BADGE_DESATIVADO));
        botao.setIconTextGap(7);
        // FlatLaf client property that gives the button a flat toolbar look, with no border until
        // hover.
        botao.putClientProperty("JButton.buttonType", "toolBarButton");
        botao.setFocusPainted(false);
        botao.setMargin(new Insets(3, 8, 3, 8));
    }
}
