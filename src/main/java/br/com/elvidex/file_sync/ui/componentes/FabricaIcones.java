/*
 * Draws all icons in code with Java2D. Each public factory passes a painting lambda to criarIcone,
 * which wraps it in an anonymous Icon that copies the Graphics, moves the origin to the requested
 * position and enables antialiasing before painting. File icons take their colour from the
 * extension through the Categoria table, and checkboxes render three selection states. Badges draw
 * a white glyph on a coloured rounded square laid out on a 20-unit grid and scaled up to 24
 * pixels. Colours needed by other components, such as the accent, the disabled grey and the
 * progress colours, are exposed as public constants.
 */
package br.com.elvidex.file_sync.ui.componentes;

import br.com.elvidex.file_sync.modelo.NoArquivo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

/**
 * Biblioteca de ícones vetoriais (Icon) desenhados em Java2D, sem depender de
 * arquivos externos.
 */
public final class FabricaIcones {

    /**
     * Pixel sizes reported by getIconWidth and getIconHeight. The tree icons place a 17-unit
     * background at offset 0.5, so it spans 0.5 to 17.5 and its antialiased edge stays inside the
     * 18-pixel square.
     */
    private static final int TAMANHO_ARQUIVO = 18;
    private static final int TAMANHO_CHECKBOX = 15;
    private static final int TAMANHO_BADGE = 24;
    /**
     * criarBadge scales by 24 / 20 = 1.2, so a glyph point at 10.0 lands at 12 pixels, the centre
     * of the badge.
     */
    private static final int UNIDADE_BADGE = 20; // coordenadas originais antes do zoom do badge

    private FabricaIcones() {
    }

    /**
     * Receives a Graphics2D that is already translated to the icon's top-left corner and
     * antialiased. It draws in icon-local coordinates and need not restore any state, because
     * criarIcone discards the copy afterwards.
     */
    @FunctionalInterface
    private interface Pintor {
        void pintar(Graphics2D g2);
    }

    /**
     * The size is fixed when the icon is created, but the lambda runs again on every paintIcon, so
     * nothing is cached. Each call to a public factory returns a new Icon instance.
     */
    private static Icon criarIcone(int largura, int altura, Pintor pintor) {
        return new Icon() {
            @Override
            public void paintIcon(Component c, Graphics g, int x, int y) {
                // Working on a copy keeps the translate, hint, colour and stroke changes made by
                // painters out of the caller's Graphics; dispose releases that copy.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.translate(x, y);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                pintor.pintar(g2);
                g2.dispose();
            }

            @Override
            public int getIconWidth() {
                return largura;
            }

            @Override
            public int getIconHeight() {
                return altura;
            }
        };
    }

    /* ---------------- Categorias por tipo de arquivo ---------------- */

    private enum Categoria {
        PDF(new Color(0xE53935)),
        DOCUMENTO(new Color(0x1E88E5)),
        PLANILHA(new Color(0x43A047)),
        APRESENTACAO(new Color(0xFB8C00)),
        COMPACTADO(new Color(0x6D4C41)),
        IMAGEM(new Color(0x8E24AA)),
        VIDEO(new Color(0xD81B60)),
        AUDIO(new Color(0x00897B)),
        CODIGO(new Color(0x00695C)),
        TEXTO(new Color(0x757575)),
        GENERICO(new Color(0x9E9E9E));

        /**
         * Keys are lowercase extensions without a dot. Map.ofEntries rejects duplicate keys, so
         * listing an extension twice makes Categoria fail to initialize the first time it is used.
         */
        private static final Map<String, Categoria> POR_EXTENSAO = Map.ofEntries(
                Map.entry("pdf", PDF),
                Map.entry("doc", DOCUMENTO), Map.entry("docx", DOCUMENTO),
                Map.entry("xls", PLANILHA), Map.entry("xlsx", PLANILHA), Map.entry("csv", PLANILHA),
                Map.entry("ppt", APRESENTACAO), Map.entry("pptx", APRESENTACAO),
                Map.entry("zip", COMPACTADO), Map.entry("rar", COMPACTADO), Map.entry("7z", COMPACTADO),
                Map.entry("jpg", IMAGEM), Map.entry("jpeg", IMAGEM), Map.entry("png", IMAGEM), Map.entry("gif", IMAGEM),
                Map.entry("mp4", VIDEO), Map.entry("mov", VIDEO), Map.entry("avi", VIDEO), Map.entry("mkv", VIDEO),
                Map.entry("mp3", AUDIO), Map.entry("wav", AUDIO), Map.entry("flac", AUDIO),
                Map.entry("java", CODIGO), Map.entry("js", CODIGO), Map.entry("py", CODIGO),
                Map.entry("sql", CODIGO), Map.entry("xml", CODIGO), Map.entry("json", CODIGO),
                Map.entry("txt", TEXTO), Map.entry("md", TEXTO));

        private final Color cor;

        Categoria(Color cor) {
            this.cor = cor;
        }

        /**
         * Null and unmapped extensions fall back to GENERICO. The lookup lowercases with
         * Locale.ROOT, so "JPG" maps to IMAGEM whatever the default locale is, while ".pdf" with
         * its dot matches no key and yields GENERICO.
         */
        static Categoria doTipo(String extensao) {
            if (extensao == null) {
                return GENERICO;
            }
            return POR_EXTENSAO.getOrDefault(extensao.toLowerCase(Locale.ROOT), GENERICO);
        }
    }

    /* ---------------- Ícones da árvore ---------------- */

    private static final Color COR_PASTA = new Color(0xFFB300);

    /**
     * Amber rounded square with a white folder shape. The path steps right from 7.4 to 8.6 while
     * dropping from 6.4 to 7.7, which forms the tab, and then closes the body down to 13.2.
     */
    public static Icon pasta() {
        return criarIcone(TAMANHO_ARQUIVO, TAMANHO_ARQUIVO, g2 -> {
            RoundRectangle2D fundo = new RoundRectangle2D.Double(0.5, 0.5, TAMANHO_ARQUIVO - 1, TAMANHO_ARQUIVO - 1, 5, 5);
            g2.setColor(COR_PASTA);
            g2.fill(fundo);
            Path2D glifo = new Path2D.Double();
            glifo.moveTo(3.6, 6.4);
            glifo.lineTo(7.4, 6.4);
            glifo.lineTo(8.6, 7.7);
            glifo.lineTo(14.4, 7.7);
            glifo.lineTo(14.4, 13.2);
            glifo.lineTo(3.6, 13.2);
            glifo.closePath();
            g2.setColor(Color.WHITE);
            g2.fill(glifo);
        });
    }

    public static Icon arquivo(String extensao) {
        // The category is resolved once, when the icon is built and not on each paint, so the
        // colour stays fixed for the lifetime of the Icon.
        Categoria categoria = Categoria.doTipo(extensao);
        return criarIcone(TAMANHO_ARQUIVO, TAMANHO_ARQUIVO, g2 -> {
            RoundRectangle2D fundo = new RoundRectangle2D.Double(0.5, 0.5, TAMANHO_ARQUIVO - 1, TAMANHO_ARQUIVO - 1, 5, 5);
            g2.setColor(categoria.cor);
            g2.fill(fundo);
            Path2D pagina = new Path2D.Double();
            pagina.moveTo(5.6, 3.8);
            pagina.lineTo(10.4, 3.8);
            pagina.lineTo(13.0, 6.4);
            pagina.lineTo(13.0, 14.2);
            pagina.lineTo(5.6, 14.2);
            pagina.closePath();
            g2.setColor(Color.WHITE);
            g2.fill(pagina);
            // The folded corner is filled in the background colour over the top-right triangle of
            // the white page, so the corner looks cut out. It must come after the page fill, or
            // the page would cover it.
            Path2D dobra = new Path2D.Double();
            dobra.moveTo(10.4, 3.8);
            dobra.lineTo(13.0, 6.4);
            dobra.lineTo(10.4, 6.4);
            dobra.closePath();
            g2.setColor(categoria.cor);
            g2.fill(dobra);
        });
    }

    /* ---------------- Checkbox tri-estado ---------------- */

    public static Icon checkbox(NoArquivo.EstadoSelecao estado) {
        return criarIcone(TAMANHO_CHECKBOX, TAMANHO_CHECKBOX, g2 -> {
            RoundRectangle2D quadrado = new RoundRectangle2D.Double(0.5, 0.5, TAMANHO_CHECKBOX - 1, TAMANHO_CHECKBOX - 1, 4, 4);
            // An unchecked box draws only a grey outline with a 1.4 stroke and returns early,
            // leaving the inside transparent.
            if (estado == NoArquivo.EstadoSelecao.DESMARCADO) {
                g2.setColor(new Color(0x9A, 0xA0, 0xA6));
                g2.setStroke(new BasicStroke(1.4f));
                g2.draw(quadrado);
                return;
            }
            // COR_ACENTO is declared further down but is read only when the icon paints, which
            // happens after class initialization has set it.
            g2.setColor(COR_ACENTO);
            g2.fill(quadrado);
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            // Every state other than DESMARCADO and MARCADO, null included, gets the horizontal
            // dash, which runs from 3.5 to 11.5 at mid-height.
            if (estado == NoArquivo.EstadoSelecao.MARCADO) {
                Path2D marca = new Path2D.Double();
                marca.moveTo(3.5, 8.0);
                marca.lineTo(6.5, 11.0);
                marca.lineTo(11.5, 4.5);
                g2.draw(marca);
            } else {
                // Parcial: traço horizontal (não check).
                g2.draw(new Line2D.Double(3.5, 7.5, TAMANHO_CHECKBOX - 3.5, 7.5));
            }
        });
    }

    /* ---------------- Ícones da interface ---------------- */

    private static final Color COR_ACENTO = new Color(0x428BFF);
    /**
     * This line must stay below COR_ACENTO, because a static initializer cannot read that field by
     * simple name before its declaration.
     */
    public static final Color COR_BADGE_ESTRUTURAL = COR_ACENTO;
    /**
     * EstiloBotoes uses this grey for every disabled badge, so enabled and disabled buttons differ
     * only in colour.
     */
    public static final Color COR_BADGE_DESATIVADO = new Color(0x8A8D91);

    /**
     * Scaling comes first so the background and the glyph share the 20-unit grid. The colour is
     * then set to white with a round 1.5 stroke, so glyphs can fill, stroke or do both without
     * choosing a colour themselves.
     */
    private static Icon criarBadge(Color corFundo, Pintor glifo) {
        return criarIcone(TAMANHO_BADGE, TAMANHO_BADGE, g2 -> {
            // 24 / 20.0 = 1.2; the stroke is scaled as well, so the 1.5-unit stroke paints about
            // 1.8 pixels wide.
            double escala = TAMANHO_BADGE / (double) UNIDADE_BADGE;
            g2.scale(escala, escala);
            // Spans 0.5 to 19.5 units, which is 0.6 to 23.4 pixels after scaling.
            RoundRectangle2D fundo = new RoundRectangle2D.Double(0.5, 0.5, UNIDADE_BADGE - 1, UNIDADE_BADGE - 1, 6, 6);
            g2.setColor(corFundo);
            g2.fill(fundo);
            g2.setColor(Color.WHITE);
            g2.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            glifo.pintar(g2);
        });
    }

    public static Icon badgeIniciar(Color cor) {
        return criarBadge(cor, g2 -> {
            Path2D triangulo = new Path2D.Double();
            triangulo.moveTo(7.6, 6.2);
            triangulo.lineTo(7.6, 13.8);
            triangulo.lineTo(14.2, 10.0);
            triangulo.closePath();
            // Stroking the filled triangle with round joins softens its corners and grows it by
            // half the stroke width on each side.
            g2.fill(triangulo);
            g2.draw(triangulo);
        });
    }

    public static Icon badgePausar(Color cor) {
        return criarBadge(cor, g2 -> {
            // The bars cover 6.2 to 8.8 and 11.2 to 13.8, leaving a 2.4-unit gap centred on x 10.
            g2.fill(new RoundRectangle2D.Double(6.2, 6.0, 2.6, 8.0, 1.6, 1.6));
            g2.fill(new RoundRectangle2D.Double(11.2, 6.0, 2.6, 8.0, 1.6, 1.6));
        });
    }

    public static Icon badgeCancelar(Color cor) {
        return criarBadge(cor, g2 -> {
            // The square spans 6.3 to 13.7, centred on the 10-unit midpoint.
            g2.fill(new RoundRectangle2D.Double(6.3, 6.3, 7.4, 7.4, 2.2, 2.2));
        });
    }

    public static Icon badgeTodos(Color cor) {
        return criarBadge(cor, g2 -> {
            Path2D marca = new Path2D.Double();
            marca.moveTo(5.8, 10.3);
            marca.lineTo(8.6, 13.2);
            marca.lineTo(14.3, 6.8);
            // The tick is an open path and is only stroked, so nothing is filled.
            g2.draw(marca);
        });
    }

    public static Icon badgeNenhum(Color cor) {
        return criarBadge(cor, g2 -> {
            // An outline only: the hollow counterpart of the filled square in badgeCancelar.
            g2.draw(new RoundRectangle2D.Double(5.8, 5.8, 8.4, 8.4, 2.2, 2.2));
        });
    }

    /** Duas setas empilhadas apontando para baixo. */
    public static Icon badgeExpandir(Color cor) {
        return criarBadge(cor, g2 -> {
            // The two 3.6-unit-tall chevrons cover 5.6 to 9.2 and 10.4 to 14.0, leaving a 1.2-unit
            // gap between them.
            desenharChevronBadge(g2, 5.6, true);
            desenharChevronBadge(g2, 10.4, true);
        });
    }

    /** Duas setas empilhadas apontando para cima. */
    public static Icon badgeRecolher(Color cor) {
        return criarBadge(cor, g2 -> {
            desenharChevronBadge(g2, 5.6, false);
            desenharChevronBadge(g2, 10.4, false);
        });
    }

    public static Icon badgeEscolherPasta(Color cor) {
        return criarBadge(cor, g2 -> {
            Path2D glifo = new Path2D.Double();
            glifo.moveTo(4.9, 7.1);
            glifo.lineTo(8.6, 7.1);
            glifo.lineTo(9.7, 8.2);
            glifo.lineTo(15.1, 8.2);
            glifo.lineTo(15.1, 12.9);
            glifo.lineTo(4.9, 12.9);
            glifo.closePath();
            g2.fill(glifo);
            // Filled and stroked like the triangle in badgeIniciar, so the corners are rounded by
            // the stroke's joins.
            g2.draw(glifo);
        });
    }

    public static Icon pastaContorno() {
        // Not a badge: a 16-pixel icon drawn unscaled in a fixed grey whose components equal
        // COR_BADGE_DESATIVADO.
        return criarIcone(16, 16, g2 -> {
            g2.setColor(new Color(0x8A, 0x8D, 0x91));
            g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D glifo = new Path2D.Double();
            glifo.moveTo(2.0, 5.0);
            glifo.lineTo(6.4, 5.0);
            glifo.lineTo(7.6, 6.6);
            glifo.lineTo(14.0, 6.6);
            glifo.lineTo(14.0, 12.5);
            glifo.lineTo(2.0, 12.5);
            glifo.closePath();
            g2.draw(glifo);
        });
    }

    /**
     * Draws one open chevron 9.2 units wide (5.4 to 14.6) and 3.6 tall, with its tip at x 10.0. In
     * both directions y is the top of that box; the flag only chooses which edge holds the tip.
     */
    private static void desenharChevronBadge(Graphics2D g2, double y, boolean apontandoParaBaixo) {
        Path2D chevron = new Path2D.Double();
        if (apontandoParaBaixo) {
            chevron.moveTo(5.4, y);
            chevron.lineTo(10.0, y + 3.6);
            chevron.lineTo(14.6, y);
        } else {
            chevron.moveTo(5.4, y + 3.6);
            chevron.lineTo(10.0, y);
            chevron.lineTo(14.6, y + 3.6);
        }
        g2.draw(chevron);
    }

    /* ---------------- Ícones da interface (restantes) ---------------- */

    public static Icon chave() {
        return criarIcone(16, 16, g2 -> {
            // The circle forms the bow; the long line starts at its edge as the shaft, and the
            // short crossing line marks the bit.
            g2.setColor(new Color(0x8a8a8a));
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Ellipse2D.Double(2.0, 8.0, 5.4, 5.4));
            g2.draw(new Line2D.Double(7.6, 10.4, 13.8, 4.2));
            g2.draw(new Line2D.Double(11.2, 6.8, 13.2, 8.8));
        });
    }

    public static Icon busca() {
        return criarIcone(16, 16, g2 -> {
            g2.setColor(new Color(0x8a8a8a));
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Ellipse2D.Double(2.2, 2.2, 7.6, 7.6));
            g2.draw(new Line2D.Double(9.7, 9.7, 13.5, 13.5));
        });
    }

    public static Icon aviso() {
        return criarIcone(16, 16, g2 -> {
            // COR_PROGRESSO_AMARELO is declared below but is read only when painting. darker()
            // returns a new Color on every paint, and this icon shares that shade with pessoa,
            // telefone and email.
            g2.setColor(COR_PROGRESSO_AMARELO.darker());
            g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            Path2D triangulo = new Path2D.Double();
            triangulo.moveTo(8, 2.2);
            triangulo.lineTo(14.5, 13.5);
            triangulo.lineTo(1.5, 13.5);
            triangulo.closePath();
            g2.draw(triangulo);
            g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Line2D.Double(8, 6.2, 8, 9.6));
            // The dot spans 7.3 to 8.7 horizontally, centred on the x 8 of the stroke above it,
            // and sits between 11.0 and 12.4 vertically.
            g2.fill(new Ellipse2D.Double(8 - 0.7, 12.5 - 1.5, 1.4, 1.4));
        });
    }

    public static Icon pessoa() {
        return criarIcone(16, 16, g2 -> {
            g2.setColor(COR_PROGRESSO_AMARELO.darker());
            g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new Ellipse2D.Double(5.5, 1.8, 5.0, 5.0));
            Path2D corpo = new Path2D.Double();
            corpo.moveTo(2.4, 14);
            // The two cubic curves meet at (8, 8.6) below the head, drawing symmetric shoulders
            // down to y 14.
            corpo.curveTo(2.4, 10.2, 5.0, 8.6, 8, 8.6);
            corpo.curveTo(11.0, 8.6, 13.6, 10.2, 13.6, 14);
            g2.draw(corpo);
        });
    }

    public static Icon telefone() {
        return criarIcone(16, 16, g2 -> {
            g2.setColor(COR_PROGRESSO_AMARELO.darker());
            g2.setStroke(new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new RoundRectangle2D.Double(4.5, 1.5, 7.0, 13.0, 2.5, 2.5));
            // The dot is centred on x 8 near the bottom of the phone outline and is filled in the
            // stroke colour.
            g2.fill(new Ellipse2D.Double(8 - 0.7, 13.2 - 1.4, 1.4, 1.4));
        });
    }

    public static Icon email() {
        return criarIcone(16, 16, g2 -> {
            g2.setColor(COR_PROGRESSO_AMARELO.darker());
            g2.setStroke(new BasicStroke(1.3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.draw(new RoundRectangle2D.Double(1.5, 3.5, 13.0, 9.0, 2.0, 2.0));
            Path2D aba = new Path2D.Double();
            aba.moveTo(2.0, 4.2);
            aba.lineTo(8, 9.2);
            aba.lineTo(14.0, 4.2);
            g2.draw(aba);
        });
    }

    /**
     * The oval is filled at diametro - 1, so for diametro 10 it spans 0 to 9 and its antialiased
     * edge stays within the reported size.
     */
    public static Icon circulo(Color cor, int diametro) {
        return criarIcone(diametro, diametro, g2 -> {
            g2.setColor(cor);
            g2.fillOval(0, 0, diametro - 1, diametro - 1);
        });
    }

    /* ---------------- Progresso por pasta ---------------- */

    public static final Color COR_PROGRESSO_BRANCO = Color.WHITE;
    public static final Color COR_PROGRESSO_VERDE = new Color(0x43A047);
    public static final Color COR_PROGRESSO_AMARELO = new Color(0xFBC02D);
    public static final Color COR_PROGRESSO_VERMELHO = new Color(0xC62828);
}
