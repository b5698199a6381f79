/*
 * Draws every row of the file tree with one shared panel that is refilled on each call. For each
 * row, getTreeCellRendererComponent reads the NoArquivo held by the DefaultMutableTreeNode, fills
 * the labels and progress bar, picks the colours and stores a target width. getPreferredSize then
 * reads that stored width, so it only reflects the last row rendered. The hover row is shared
 * state that outside code sets through setLinhaHover, and the next render of that row reads it.
 */
package br.com.elvidex.file_sync.ui.sincronizacao;

import br.com.elvidex.file_sync.modelo.NoArquivo;
import br.com.elvidex.file_sync.modelo.StatusSincronizacao;
import br.com.elvidex.file_sync.ui.componentes.FabricaIcones;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

/**
 * Célula da árvore: renderiza as colunas virtuais — checkbox, ícone de tipo,
 * nome, tamanho em bytes, barra de progresso e status ou taxa de download —
 * usando o mesmo {@link JPanel} para todas as linhas.
 */
class ArvoreArquivosRenderer extends JPanel implements TreeCellRenderer {
    private final JLabel lblCheckbox = new JLabel();
    private final JLabel lblIcone = new JLabel();
    private final JLabel lblNome = new JLabel();
    private final JLabel lblTamanho = new JLabel();
    private final JProgressBar barraProgresso = new JProgressBar(0, 100);
    private final JLabel lblStatus = new JLabel();

    /**
     * Recomputed on every render as the shared row width minus this row's indentation, so the
     * right edge of every row lines up. Example: at level 2 with 19px per level, 941 - 38 = 903.
     */
    private int larguraAlvo;
    /**
     * Linha sob o ponteiro, pintada com fundo de hover — {@code -1} quando
     * nenhuma.
     */
    private int linhaHover = -1;

    ArvoreArquivosRenderer() {
        super(new GridBagLayout());
        setOpaque(true);
        setBorder(new EmptyBorder(2, 4, 2, 6));

        // Fixed preferred widths taken from ColunasArvore keep the virtual columns aligned across
        // rows, since each row is laid out on its own.
        lblCheckbox.setPreferredSize(new Dimension(ColunasArvore.CHECKBOX, 18));
        lblIcone.setPreferredSize(new Dimension(ColunasArvore.ICONE, 18));
        lblNome.setPreferredSize(new Dimension(ColunasArvore.NOME, 18));
        lblTamanho.setPreferredSize(new Dimension(ColunasArvore.TAMANHO, 18));
        lblTamanho.setHorizontalAlignment(SwingConstants.RIGHT);
        lblStatus.setPreferredSize(new Dimension(ColunasArvore.STATUS, 18));
        lblStatus.setFont(lblStatus.getFont().deriveFont(Font.PLAIN, 11f));

        barraProgresso.setPreferredSize(new Dimension(ColunasArvore.PROGRESSO, 14));
        barraProgresso.setStringPainted(true);
        barraProgresso.setFont(barraProgresso.getFont().deriveFont(10f));

        // One constraints object is reused for every cell. Only the name column gets weight and
        // horizontal fill, and both are reset before the progress group so it keeps its natural
        // width.
        var gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 3, 0, 3);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;

        gbc.gridx = 0;
        add(lblCheckbox, gbc);
        gbc.gridx = 1;
        add(lblIcone, gbc);
        gbc.gridx = 2;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(lblNome, gbc);

        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 3;
        add(criarGrupoProgresso(), gbc);
    }

    /**
     * Size, progress bar and status sit in a nested, non-opaque panel so the row background set on
     * the outer panel shows through.
     */
    private JPanel criarGrupoProgresso() {
        var grupo = new JPanel(new GridBagLayout());
        grupo.setOpaque(false);
        var gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 4, 0, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;

        gbc.gridx = 0;
        grupo.add(lblTamanho, gbc);
        gbc.gridx = 1;
        grupo.add(barraProgresso, gbc);
        gbc.gridx = 2;
        grupo.add(lblStatus, gbc);
        return grupo;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selecionado,
            boolean expandido, boolean folha, int linha, boolean temFoco) {
        // Assumes every tree node is a DefaultMutableTreeNode whose user object is a NoArquivo;
        // any other node fails the casts with ClassCastException.
        NoArquivo no = (NoArquivo) ((DefaultMutableTreeNode) value).getUserObject();

        lblCheckbox.setIcon(FabricaIcones.checkbox(no.getEstadoSelecao()));
        lblIcone.setIcon(no.isPasta() ? FabricaIcones.pasta() : FabricaIcones.arquivo(no.getExtensao()));
        lblNome.setText(no.getNome());
        lblNome.setFont(lblNome.getFont().deriveFont(no.isPasta() ? Font.BOLD : Font.PLAIN));
        lblTamanho.setText(FormatoTamanho.formatar(no.getTamanhoBytes()));

        int progresso = no.getProgresso();
        barraProgresso.setValue(progresso);
        barraProgresso.setString(progresso + "%");
        barraProgresso.setForeground(corProgresso(no));

        // A folder shows a count, such as "3/5 sincronizados". A downloading file with a positive
        // rate shows that rate, for example 1536 B/s becomes "1,5 KB/s". Otherwise the status
        // label is shown.
        if (no.isPasta()) {
            lblStatus.setText(no.contarSincronizados() + "/" + no.contarArquivos() + " sincronizados");
            lblStatus.setForeground(corTextoSecundaria());
        } else if (no.getStatus() == StatusSincronizacao.BAIXANDO && no.getBytesPorSegundo() > 0) {
            lblStatus.setText(FormatoTamanho.formatarTaxa(no.getBytesPorSegundo()));
            lblStatus.setForeground(corStatus(no.getStatus()));
        } else {
            lblStatus.setText(no.getStatus().getRotulo());
            lblStatus.setForeground(corStatus(no.getStatus()));
        }

        // Selection wins over hover, and hover over the plain background. Every colour is set on
        // each call because the panel is shared, so skipping one would leak the previous row's
        // colour.
        Color corFundo;
        if (selecionado) {
            corFundo = UIManager.getColor("Tree.selectionBackground");
        } else if (linha == linhaHover) {
            corFundo = corHover(tree);
        } else {
            corFundo = tree.getBackground();
        }
        Color corFrente = selecionado ? UIManager.getColor("Tree.selectionForeground") : tree.getForeground();
        setBackground(corFundo);
        lblNome.setForeground(corFrente);
        lblTamanho.setForeground(selecionado ? corFrente : corTextoSecundaria());

        var noSwing = (DefaultMutableTreeNode) value;
        // The row's indentation is estimated as depth times the look-and-feel's per-level indent.
        int xLinha = noSwing.getLevel() * indentacaoPorNivel();
        larguraAlvo = ColunasArvore.LARGURA_LINHA_ALVO - xLinha;

        return this;
    }

    /**
     * Only widens to the target width and never shrinks below the natural layout size.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension padrao = super.getPreferredSize();
        return larguraAlvo > padrao.width ? new Dimension(larguraAlvo, padrao.height) : padrao;
    }

    /**
     * Falls back to 7 + 12 = 19px when the look-and-feel does not supply Integer values, which is
     * the same per-level value ColunasArvore uses.
     */
    private int indentacaoPorNivel() {
        Object esquerda = UIManager.get("Tree.leftChildIndent");
        Object direita = UIManager.get("Tree.rightChildIndent");
        return (esquerda instanceof Integer esquerdaValor ? esquerdaValor : 7)
                + (direita instanceof Integer direitaValor ? direitaValor : 12);
    }

    int getLinhaHover() {
        return linhaHover;
    }

    /**
     * Pass -1 to clear the hover.
     */
    void setLinhaHover(final int linha) {
        linhaHover = linha;
    }

    /**
     * 35% da cor de seleção sobre o fundo da árvore.
     */
    private Color corHover(JTree tree) {
        Color fundo = tree.getBackground();
        Color selecao = UIManager.getColor("Tree.selectionBackground");
        // If either colour is missing, the tree background is returned unchanged, and it may be
        // null.
        if (fundo == null || selecao == null) {
            return fundo;
        }
        return misturar(fundo, selecao, 0.35f);
    }

    /**
     * Blends each channel linearly and returns an opaque colour. Example: base red 255 and
     * highlight red 0 at 0.35 give 255 × 0.65 = 165.75, which rounds to 166.
     */
    private Color misturar(Color base, Color destaque, float proporcao) {
        float restante = 1f - proporcao;
        return new Color(
                Math.round(base.getRed() * restante + destaque.getRed() * proporcao),
                Math.round(base.getGreen() * restante + destaque.getGreen() * proporcao),
                Math.round(base.getBlue() * restante + destaque.getBlue() * proporcao));
    }

    /**
     * Cor de texto secundário, com cinza quando o Look and Feel não a define.
     */
    private Color corTextoSecundaria() {
        Color cor = UIManager.getColor("Label.disabledForeground");
        return cor != null ? cor : Color.GRAY;
    }

    /**
     * Covers all five statuses, and pending text reuses the secondary grey.
     */
    private Color corStatus(StatusSincronizacao status) {
        return switch (status) {
            case SINCRONIZADO -> new Color(0x2e7d32);
            case BAIXANDO -> new Color(0x1e88e5);
            case PAUSADO -> new Color(0xf57c00);
            case ERRO -> new Color(0xc62828);
            case PENDENTE -> corTextoSecundaria();
        };
    }

    /**
     * For folders the checks run in a fixed order: any descendant in error makes the bar red, then
     * downloading makes it green, then paused makes it yellow. A folder with one error file and
     * one downloading file is therefore red. A folder turns green only when it has at least one
     * file and all of its files are synced, so an empty folder stays white.
     */
    private Color corProgresso(NoArquivo no) {
        if (no.isPasta()) {
            if (no.temDescendenteComStatus(StatusSincronizacao.ERRO)) {
                return FabricaIcones.COR_PROGRESSO_VERMELHO;
            }
            if (no.temDescendenteComStatus(StatusSincronizacao.BAIXANDO)) {
                return FabricaIcones.COR_PROGRESSO_VERDE;
            }
            if (no.temDescendenteComStatus(StatusSincronizacao.PAUSADO)) {
                return FabricaIcones.COR_PROGRESSO_AMARELO;
            }
            if (no.contarArquivos() > 0 && no.contarArquivos() == no.contarSincronizados()) {
                return FabricaIcones.COR_PROGRESSO_VERDE;
            }
            return FabricaIcones.COR_PROGRESSO_BRANCO;
        }
        return switch (no.getStatus()) {
            case SINCRONIZADO, BAIXANDO -> FabricaIcones.COR_PROGRESSO_VERDE;
            case PAUSADO -> FabricaIcones.COR_PROGRESSO_AMARELO;
            case ERRO -> FabricaIcones.COR_PROGRESSO_VERMELHO;
            case PENDENTE -> FabricaIcones.COR_PROGRESSO_BRANCO;
        };
    }
}
