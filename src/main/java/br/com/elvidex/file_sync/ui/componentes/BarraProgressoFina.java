package br.com.elvidex.file_sync.ui.componentes;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Barra indeterminada (3px) que indica uma operação em curso. Um segmento na cor
 * acento vai e volta sobre um trilho translúcido num movimento suave, repetindo a cada
 * {@value #DURACAO_CICLO_MS}ms. Reserva sempre a mesma faixa de altura, mesmo inativa,
 * para o painel não "pular".
 */
public class BarraProgressoFina extends JComponent {

    private static final int ALTURA = 3;
    private static final int DURACAO_CICLO_MS = 1100;

    private final Timer timer;
    private long inicioCiclo;
    private boolean ativa;

    public BarraProgressoFina() {
        setOpaque(false);
        // About 16ms per tick, roughly 60 frames per second. The timer only asks for a repaint;
        // the position is derived from wall-clock time, so skipped ticks do not slow the
        // animation.
        timer = new Timer(16, e -> repaint());
    }

    public void iniciar() {
        // Calling start again while running keeps the current cycle instead of jumping the segment
        // back to the start.
        if (ativa) {
            return;
        }
        ativa = true;
        inicioCiclo = System.currentTimeMillis();
        timer.start();
    }

    public void parar() {
        ativa = false;
        timer.stop();
        // Repaints once more so the last frame is erased; paintComponent draws nothing while
        // inactive.
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // A width of 0 lets the layout decide the width. The height stays fixed at 3px whether the
        // bar is active or not.
        return new Dimension(0, ALTURA);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (!ativa) {
            return;
        }
        int largura = getWidth();
        long decorrido = (System.currentTimeMillis() - inicioCiclo) % DURACAO_CICLO_MS;
        // oscila 0→1→0 suave
        double angulo = 2 * Math.PI * (decorrido / (double) DURACAO_CICLO_MS);
        // Cosine easing: at 0ms and 1100ms the position is 0, at 550ms it is 1, so the segment
        // slows down at each end.
        double posicao = (1 - Math.cos(angulo)) / 2;

        // Segmento com ~1/4 da largura, varrendo o trilho
        int segmento = Math.max(largura / 4, 32);
        int x = (int) Math.round(posicao * (largura - segmento));

        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // trilho discreto na cor acento
        Color cor = FabricaIcones.COR_BADGE_ESTRUTURAL;
        // Same hue at alpha 45 out of 255, about 18% opaque, for the background trail.
        g2.setColor(new Color(cor.getRed(), cor.getGreen(), cor.getBlue(), 45));
        g2.fillRect(0, 0, largura, ALTURA);
        g2.setColor(cor);
        g2.fillRoundRect(x, 0, segmento, ALTURA, ALTURA, ALTURA);
        g2.dispose();
    }
}
