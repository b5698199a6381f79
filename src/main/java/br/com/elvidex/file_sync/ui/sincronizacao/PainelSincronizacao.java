package br.com.elvidex.file_sync.ui.sincronizacao;

import br.com.elvidex.file_sync.marca.ArmazenamentoMarca;
import br.com.elvidex.file_sync.marca.Marca;
import br.com.elvidex.file_sync.modelo.NoArquivo;
import br.com.elvidex.file_sync.modelo.StatusSincronizacao;
import br.com.elvidex.file_sync.servidor.ClienteDriveApi;
import br.com.elvidex.file_sync.servidor.ConversorArvoreServidor;
import br.com.elvidex.file_sync.servidor.DriveApiException;
import br.com.elvidex.file_sync.token.ArmazenamentoDestino;
import br.com.elvidex.file_sync.token.ArmazenamentoToken;
import br.com.elvidex.file_sync.ui.componentes.CartaoDestaque;
import br.com.elvidex.file_sync.ui.componentes.EstiloBotoes;
import br.com.elvidex.file_sync.ui.componentes.FabricaIcones;
import br.com.elvidex.file_sync.ui.componentes.Masthead;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Tela principal da aplicação, de cima pra baixo:
 *
 * <ul>
 *   <li>Marca</li>
 *   <li>Dados do cliente</li>
 *   <li>Pasta de destino do download</li>
 *   <li>Filtros</li>
 *   <li>Botões (Todos, Nenhum, Expandir, Recolher, Iniciar/Retomar, Pausar, Cancelar)</li>
 *   <li>Arquivos para download (Nome, Tamanho, Progresso, Status)</li>
 *   <li>Barra de progresso global e resumo</li>
 * </ul>
 *
 * Reflete a estrutura real do retorno do servidor para o token: pastas expansíveis, cada arquivo
 * com sua barra de progresso e status. O download de verdade roda sob "Iniciar", grava em disco, e
 * pode ser pausado (gravando um ".parcial" que "Retomar" continua do ponto exato), cancelado, ou
 * — fechando e reabrindo o app — restaurado a partir do que já está em disco na pasta de destino.
 */
@Slf4j
@Component
public class PainelSincronizacao extends JPanel {

    /** Estados possíveis da rodada de download — controla o que "Iniciar"/"Pausar" fazem com a fila. */
    private enum EstadoDownload {
        PARADO,
        BAIXANDO,
        PAUSADO
    }

    /** Largura, em pixels, da zona clicável do checkbox no início de cada linha. */
    private static final int LARGURA_ZONA_CHECKBOX = 26;

    /** Formato da data limite exibida no cartão do cliente. */
    private static final DateTimeFormatter FORMATO_DATA_LIMITE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    /** Quantas tentativas de transferência, no total, antes de desistir de um arquivo (inicial + repetições). */
    private static final int MAX_TENTATIVAS = 4;

    /** Pausa curta entre uma requisição HTTP e a próxima na mesma fila, para não forçar o ritmo de transmissão. */
    private static final long INTERVALO_ENTRE_REQUISICOES_MS = 150;

    /** Extensão do arquivo parcial (download incompleto) gravado em disco enquanto o download está nesta fase. */
    private static final String SUFIXO_PARCIAL = ".parcial";

    /** Quanto tempo entre atualizações da taxa de download exibida, para não piscar a cada buffer lido. */
    private static final long INTERVALO_TAXA_NANOS = 750_000_000L;

    /** Extensão do sidecar que guarda o ETag ao lado do ".parcial". */
    private static final String SUFIXO_ETAG = ".etag";

    private final ClienteDriveApi clienteDrive;
    private final ArmazenamentoToken armazenamentoToken;
    private final ArmazenamentoDestino armazenamentoDestino;
    private final ArmazenamentoMarca armazenamentoMarca;

    private final JTree arvore = new JTree();
    private final JTextField campoBusca = new JTextField();

    private final JButton btnSelecionarTudo = new JButton("Todos");
    private final JButton btnNenhum = new JButton("Nenhum");
    private final JButton btnExpandirTudo = new JButton("Expandir");
    private final JButton btnRecolherTudo = new JButton("Recolher");
    private final JButton btnIniciar = new JButton("Iniciar");
    private final JButton btnPausar = new JButton("Pausar");
    private final JButton btnCancelar = new JButton("Cancelar");

    private final JLabel lblCaminhoDestino = new JLabel();
    private final JButton btnSelecionarDestino = new JButton("Selecionar");
    private final JLabel lblEspacoDisco = new JLabel();
    private final JProgressBar barraGlobal = new JProgressBar(0, 100);
    private final JLabel lblResumoSelecao = new JLabel();
    private final JLabel lblResumoServidor = new JLabel();

    private final JLabel lblCliente = new JLabel();
    private final JLabel lblCelular = new JLabel();
    private final JLabel lblEmail = new JLabel();
    private final JLabel lblPrazo = new JLabel();

    /** Onde a marca fica encaixada — {@link #aplicarMarca(Marca)} troca o conteúdo, seja pela marca
     *  salva localmente, seja pela que chega do servidor junto com os dados. */
    private final JPanel containerMasthead = new JPanel(new BorderLayout());

    /** Raiz da árvore real devolvida pelo servidor — recriada a cada token novo, e o que o painel de
     * resumo/botões consulta para barra global e resumo.
     * Inicia como uma pasta-raiz "fantasma" (vazia), nunca exibida: a árvore troca para a árvore real do
     * token assim que os dados dele chegam.
     */
    private NoArquivo raiz = NoArquivo.pasta("");

    private EstadoDownload estadoDownload = EstadoDownload.PARADO;
    private List<NoArquivo> filaDownload = List.of();
    private File pastaDestino;
    private Path pastaDestinoFila;
    private volatile Thread threadDownload;

    /**
     * Contador incrementado a cada nova "sessão" (novo token, início, pausa, cancelamento, novo destino).
     * Threads de download de sessões anteriores ficam "mudas": toda atualização de UI que dispararem via
     * {@code SwingUtilities.invokeLater} guarda uma cópia da geração em que começaram, e por isso é
     * descartada assim que a atual avança — impedindo que uma thread velha (ainda rodando por causa de
     * uma leitura de rede que terminou só agora) mexa em qualquer arquivo da árvore nova.
     */
    private volatile int geracaoTransferencia;


    public PainelSincronizacao(
            ClienteDriveApi clienteDrive,
            ArmazenamentoToken armazenamentoToken,
            ArmazenamentoDestino armazenamentoDestino,
            ArmazenamentoMarca armazenamentoMarca
    ) {
        this.clienteDrive = clienteDrive;
        this.armazenamentoToken = armazenamentoToken;
        this.armazenamentoDestino = armazenamentoDestino;
        this.armazenamentoMarca = armazenamentoMarca;

        setLayout(new BorderLayout(0, 6));
        setBorder(BorderFactory.createEmptyBorder(8, 14, 8, 14));
        setMinimumSize(new Dimension(ColunasArvore.LARGURA_MINIMA_TELA, 460));

        add(criarCabecalho(), BorderLayout.NORTH);
        add(criarPainelCentral(), BorderLayout.CENTER);
        add(criarRodape(), BorderLayout.SOUTH);

        atualizarRodape();
    }

    /**
     * Recebe a árvore de um token válido e reseta a UI inteira de uma vez para ela, para o caso de o
     * usuário já ter alterado qualquer parâmetro antes de abrir outro token.
     *
     * @param dados        árvore real do servidor, já decodificada.
     */
    public void exibirDados(final ConversorArvoreServidor.Resultado dados) {
        // invalida qualquer thread mantida do token anterior antes de começar a exibir o novo.
        geracaoTransferencia++;
        estadoDownload = EstadoDownload.PARADO;
        filaDownload = List.of();

        raiz = dados.raiz();
        aplicarMarca(dados.marca());
        // The brand that arrives with the data is saved so it can be shown before the next token
        // loads.
        armazenamentoMarca.salvar(dados.marca());

        lblCliente.setText(htmlCampoInfo("Cliente", valorOuTraco(dados.cliente())));
        lblCelular.setText(htmlCampoInfo("Celular", valorOuTraco(formatarWhatsapp(dados.whatsapp()))));
        lblEmail.setText(htmlCampoInfo("E-mail", valorOuTraco(dados.email())));

        if(dados.expiraEm() != null ) {
            // - formato: "Data limite para download: dd/MM/aaaa".
            lblPrazo.setText("Data limite para download: " +
                    FORMATO_DATA_LIMITE.format(dados.expiraEm().atZone(ZoneId.systemDefault()))
            );
            lblPrazo.setVisible(true);
        } else {
            lblPrazo.setVisible(false);
        }

        campoBusca.setText("");
        // Clearing the search before rebuilding shows the new tree unfiltered. setText("") fires
        // the listener, which filters against the old raiz before the model is swapped.
        arvore.setModel(new DefaultTreeModel(construirNoSwing(raiz)));

        atualizarRodape();
        // This runs last, after raiz and the model are in place, because the restore walks the new
        // tree.
        restaurarDestinoSalvo();
    }


    /**
     * Recupera o último destino de download salvo para o token atual e volta a pré-visualizar o
     * estado dos downloads a partir dele, sem o usuário precisar reescolher nada depois de uma
     * reabertura do app. Chamado a partir de {@link #exibirDados} — se não houver destino salvo ou
     * a pasta tiver sumido, não faz nada.
     */
    private void restaurarDestinoSalvo() {
        // There is no restore without a saved token, without a destination for it, or when the
        // folder no longer exists.
        armazenamentoToken.obterToken()
                .flatMap(armazenamentoDestino::obterDestino)
                .filter(pasta -> Files.isDirectory(pasta))
                        .ifPresent(destino -> {
                            pastaDestino = destino.toFile();

                            lblCaminhoDestino.setText(pastaDestino.getAbsolutePath());
                            lblCaminhoDestino.setForeground(corPrimaria());

                            restaurarEstadoDownloads();
                            atualizarRodape();
                        });
    }

    /**
     * Preenche o estado real de cada arquivo já existente na pasta de destino: arquivos completos
     * ganham 100% e status sincronizado; arquivos parcialmente baixados (".parcial") ganham o
     * progresso correspondente, status pausado e entram já marcados na seleção; arquivos faltantes
     * ficam como estão. Roda em segundo plano porque consulta o disco para cada arquivo da árvore.
     */
    private void restaurarEstadoDownloads() {
        // While downloading or paused, the tree state comes from the active queue, and reading the
        // disk would overwrite it.
        if (pastaDestino == null || estadoDownload != EstadoDownload.PARADO) {
            return;
        }

        final Path destinoBase = pastaDestino.toPath();
        // The generation is incremented so that any leftover restore or transfer that publishes
        // afterwards is ignored. The results of this one are applied only if nothing else has
        // started in the meantime.
        final int geracao = ++geracaoTransferencia;

        final List<NoArquivo> arquivos = listarTodosArquivos(raiz);
        // usa o padrão do Java de passar uma tarefa para um objeto Thread e executar em background sem
        // travar a AWT
        new Thread(() -> {
            final List<Restauracao> restauracoes = new ArrayList<>();

            for (final NoArquivo arquivo : arquivos) {
                // Files without a relative path or without a token cannot be located on disk and
                // keep the state they already have.
                if (arquivo.getCaminhoRelativo() == null || arquivo.getTokenFile() == null) {
                    continue;
                }
                try {
                    final Path destinoFinal = resolverDestinoArquivo(destinoBase, arquivo);
                    final long total = arquivo.getTamanhoBytes();
                    if (Files.isRegularFile(destinoFinal)
                            && (total == 0 || Files.size(destinoFinal) == total)) {
                        restauracoes.add(new Restauracao(arquivo, 100, StatusSincronizacao.SINCRONIZADO, false));
                    } else {
                        final Path parcial = caminhoParcial(destinoFinal, arquivo);
                        if (Files.isRegularFile(parcial)) {
                            final long gravados = Files.size(parcial);
                            // nunca 100%: um "parcial" cujo tamanho casa exato é casca residual
                            // que a conclusão não conseguiu mover, não um download finalizado.
                            final int progresso = total > 0 ? (int) Math.min(99, gravados * 100 / total) : 0;
                            restauracoes.add(new Restauracao(arquivo, progresso, StatusSincronizacao.PAUSADO, true));
                        }
                    }
                // - arquivo inacessível agora: segue sem pré-visualizar estado.
                } catch (IOException ignorada) { }
            }
            // With nothing on disk, nothing is published. The generation has still advanced, which
            // already mutes any earlier thread.
            if (restauracoes.isEmpty()) {
                return;
            }
            SwingUtilities.invokeLater(() -> {
                if (geracao != geracaoTransferencia) {
                    // sessão terminou enquanto o disco era sondado: restauração já morreu junto.
                    return;
                }
                restauracoes.forEach(r -> {
                    r.arquivo().setProgresso(r.progresso());
                    r.arquivo().setStatus(r.status());
                    if (r.selecionar()) {
                        // entra na fila no próximo "Iniciar/Retomar", que vai continuar do
                        // progresso onde estiver (via .parcial) e checar o tamanho final antes de pular.
                        r.arquivo().marcarDescendentes(true);
                    }
                });
                arvore.repaint();
                atualizarRodape();
            });
        }, "restauracao-estado").start();
    }

    /** Coleta recursivamente todos os arquivos de uma árvore já montada (ordem de árvore,
     * igual a que a UI mostra) — pastas apenas descem recursivamente, não entram na lista. */
    private List<NoArquivo> listarTodosArquivos(final NoArquivo no) {
        final List<NoArquivo> arquivos = new ArrayList<>();
        coletarArquivos(no, arquivos);
        return arquivos;
    }

    private void coletarArquivos(final NoArquivo no, final List<NoArquivo> destino) {
        if (!no.isPasta()) {
            destino.add(no);
            return;
        }
        no.getFilhos().forEach(filho -> coletarArquivos(filho, destino));
    }

    /** Onde o conteúdo baixado é gravado até terminar — um "irmão" do arquivo final, nomeado pelo
     * token do arquivo com sufixo {@code .parcial}, em vez de gravar direto no lugar definitivo:
     * permite reconhecer um download ainda em andamento/pausado pelo nome. */
    private Path caminhoParcial(final Path destinoFinal, final NoArquivo arquivo) {
        // Two files in the same folder share a parent, so their ".parcial" names differ only by
        // their token.
        return destinoFinal.resolveSibling(arquivo.getTokenFile() + SUFIXO_PARCIAL);
    }

    /** Caminho final do arquivo dentro da pasta de destino; recusa caminhos relativos ou nomes de
     * parcial que apontem para fora dela. */
    private Path resolverDestinoArquivo(final Path destinoBase, final NoArquivo arquivo) throws IOException {
        // The path is normalized before comparing, so "a/../../x" cannot escape the base. Equality
        // with the base itself is also rejected, so an empty relative path cannot point at the
        // folder.
        final Path base = destinoBase.toAbsolutePath().normalize();
        final Path destinoFinal = base.resolve(arquivo.getCaminhoRelativo()).normalize();
        if (!destinoFinal.startsWith(base) || destinoFinal.equals(base)) {
            throw new IOException("Caminho fora da pasta de destino: " + arquivo.getCaminhoRelativo());
        }
        // The ".parcial" is named from getTokenFile. If that name contains separators or "..", the
        // parent changes and the file is rejected. This keeps the ".parcial" and the ".etag" next
        // to the final file.
        final Path parcial = caminhoParcial(destinoFinal, arquivo).normalize();
        if (!Objects.equals(parcial.getParent(), destinoFinal.getParent())) {
            throw new IOException("Nome de arquivo parcial inválido: " + arquivo.getTokenFile());
        }
        return destinoFinal;
    }

    /** Descobre o número da linha da árvore cuja altura cobre a posição do mouse, ou -1 se o
     * cursor não está em cima de um nó (por exemplo, no vazio abaixo do último). */
    private int linhaSobOMouse(final MouseEvent e) {
        final int linha = arvore.getClosestRowForLocation(e.getX(), e.getY());
        if (linha < 0) {
            return -1;
        }
        final Rectangle limites = arvore.getRowBounds(linha);
        return limites != null && e.getY() >= limites.y && e.getY() < limites.y + limites.height
                ? linha
                : -1;
    }

    /** Manda o renderer pintar (ou parar de pintar) o destaque de hover e repinta a árvore só
     * quando a linha realmente muda, não a cada pixel andado dentro da mesma linha. */
    private void atualizarLinhaHover(final ArvoreArquivosRenderer renderer, final int linha) {
        if (renderer.getLinhaHover() != linha) {
            renderer.setLinhaHover(linha);
            arvore.repaint();
        }
    }

    /** Sidecar com o ETag do arquivo sendo baixado, guardado exatamente como veio do servidor,
     *  para ser reenviado na retomada. */
    private Path caminhoEtag(final Path parcial) {
        // Example: "abc.parcial" gives "abc.parcial.etag".
        return parcial.resolveSibling(parcial.getFileName() + SUFIXO_ETAG);
    }

    /** Lê o ETag gravado pela tentativa anterior deste arquivo, ou {@code null} se não há
     *  (sidecar ausente, vazio ou ilegível). */
    private String lerEtagAnterior(final Path parcial) {
        try {
            // The content is trimmed and a blank one counts as absent, so the request goes without
            // an ETag.
            final String etag = Files.readString(caminhoEtag(parcial)).trim();
            return etag.isBlank() ? null : etag;
        } catch (final IOException ignorada) {
            return null;
        }
    }


    // ───────────────────────────────────────────────────────── montagem dos blocos ─────────────────────────────────────────────────────────

    private JPanel criarCabecalho() {
        final JPanel container = new JPanel(new BorderLayout(0, 6));

        // marca salva localmente; é trocada pela do servidor quando os dados do token chegam
        aplicarMarca(armazenamentoMarca.obter());
        container.add(containerMasthead, BorderLayout.NORTH);

        final JPanel meio = new JPanel(new BorderLayout(0, 6));
        meio.add(criarCartaoCliente(), BorderLayout.NORTH);
        meio.add(criarLinhaDestino(), BorderLayout.SOUTH);

        container.add(meio, BorderLayout.SOUTH);

        return container;
    }

    private JPanel criarCartaoCliente() {
        configurarCampoInfo(lblCliente, FabricaIcones.pessoa(), "Cliente");
        configurarCampoInfo(lblCelular, FabricaIcones.telefone(), "Celular");
        configurarCampoInfo(lblEmail, FabricaIcones.email(), "E-mail");

        final Box linhaCampos = Box.createHorizontalBox();
        linhaCampos.add(lblCliente);
        linhaCampos.add(Box.createHorizontalStrut(LARGURA_ZONA_CHECKBOX));
        linhaCampos.add(lblCelular);
        linhaCampos.add(Box.createHorizontalStrut(LARGURA_ZONA_CHECKBOX));
        linhaCampos.add(lblEmail);
        linhaCampos.add(Box.createHorizontalGlue());

        // - data
        lblPrazo.setIcon(FabricaIcones.aviso());
        lblPrazo.setIconTextGap(8);
        lblPrazo.setFont(lblPrazo.getFont().deriveFont(Font.BOLD, 12.5f));
        lblPrazo.setOpaque(false);
        lblPrazo.setVisible(false);

        final Color corDivisor = UIManager.getColor("Separator.foreground");
        lblPrazo.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, corDivisor != null ? corDivisor : corSecundaria()),
                BorderFactory.createEmptyBorder(6, 0, 0, 0)));

        final JPanel conteudo = new JPanel(new BorderLayout(0, 4));
        conteudo.setOpaque(false);
        conteudo.add(linhaCampos, BorderLayout.NORTH);
        conteudo.add(lblPrazo, BorderLayout.SOUTH);

        // - cartão com destaque amarelo
        final JPanel cartao = new CartaoDestaque(FabricaIcones.COR_PROGRESSO_AMARELO);
        cartao.add(conteudo, BorderLayout.CENTER);
        return cartao;
    }

    /**
     * Exibe o WhatsApp do backend (13 dígitos corridos: país + DDD + 9 dígitos) no formato
     * padronizado {@code +PP (DD) NNNNN-NNNN}; qualquer outro comprimento é exibido como veio.
     */
    private String formatarWhatsapp(final String whatsapp) {
        if (whatsapp == null) {
            return "";
        }

        final String digitos = whatsapp.replaceAll("\\D", "");
        // Only 13 digits are formatted: 2 for the country, 2 for the area code and 9 for the
        // number. Example: "5511987654321" becomes "+55 (11) 98765-4321". Anything else is shown
        // exactly as it came, including the non-digit characters.
        if (digitos.length() != 13) {
            return whatsapp;
        }

        return "+%s (%s) %s-%s".formatted(
                digitos.substring(0, 2), digitos.substring(2, 4),
                digitos.substring(4, 9), digitos.substring(9)
        );
    }

    private String valorOuTraco(final String valor) {
        return valor != null && !valor.isBlank() ? valor : "—";
    }

    /** Monta o texto inicial de um dos campos do cliente. Usa HTML porque o valor fica em negrito
     * enquanto o rótulo continua cinza — um mesmo rótulo, duas cores, sem componente novo. */
    private void configurarCampoInfo(final JLabel campo, final Icon icone, final String rotulo) {
        campo.setIcon(icone);
        campo.setText(htmlCampoInfo(rotulo, "—"));
        campo.setIconTextGap(7);
        campo.setFont(campo.getFont().deriveFont(11.5f));
        campo.setOpaque(false);
    }

    private String htmlCampoInfo(final String rotulo, final String valor) {
        // The mask keeps only RGB and drops alpha, so the color fits the 6 hex digits.
        final String corRotulo = String.format("#%06X", corSecundaria().getRGB() & 0xFFFFFF);
        // o valor vem do servidor: escapa para não ser interpretado como HTML
        final String valorSeguro = valor.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<html><span style='color:" + corRotulo + "'>" + rotulo + "</span>&nbsp;&nbsp;<b>"
                + valorSeguro + "</b></html>";
    }


    /**
     * Remonta o cabeçalho com a marca dada: indicador de servidor conectado e, se a marca tiver
     * contato, a linha de suporte logo abaixo.
     */
    private void aplicarMarca(final Marca marca) {
        final JLabel status = new JLabel(
                "Servidor conectado",
                FabricaIcones.circulo(FabricaIcones.COR_PROGRESSO_VERDE, 9),
                SwingConstants.RIGHT
        );
        status.setIconTextGap(6);
        status.setForeground(marca.corTexto());
        status.setHorizontalAlignment(SwingConstants.RIGHT);

        // The grid has one row when there is no contact and two when there is, so no empty row is
        // left under the status.
        final JPanel infoDireita = new JPanel(new GridLayout(marca.temContato() ? 2 : 1, 1, 0, 3));
        infoDireita.add(status);

        if (marca.temContato()) {
            final JLabel suporte = new JLabel("Suporte: " + marca.textoContato());
            suporte.setForeground(marca.corTextoSecundario());
            suporte.setFont(suporte.getFont().deriveFont(11f));
            suporte.setHorizontalAlignment(SwingConstants.RIGHT);
            infoDireita.add(suporte);
        }

        // This can run more than once, once for the local brand and once for the server's, so the
        // old content is removed before adding the new one.
        containerMasthead.removeAll();
        containerMasthead.add(Masthead.criar(infoDireita, marca), BorderLayout.CENTER);
        containerMasthead.revalidate();
        containerMasthead.repaint();
    }

    private JPanel criarLinhaGrupos() {
        // ações dos botões
        btnSelecionarTudo.addActionListener(e -> {
            raiz.marcarDescendentes(true);
            arvore.repaint();
            atualizarRodape();
        });
        btnNenhum.addActionListener(e -> {
            raiz.marcarDescendentes(false);
            arvore.repaint();
            atualizarRodape();
        });
        btnExpandirTudo.addActionListener(e -> expandirTudo());
        btnRecolherTudo.addActionListener(e -> recolherTudo());
        btnIniciar.addActionListener(e -> iniciarOuRetomarDownload());
        btnPausar.addActionListener(e -> pausarDownload());
        btnCancelar.addActionListener(e -> cancelarDownload());

        // há semantica forte entre cores e botões, aplicar cores específicas
        EstiloBotoes.aplicarBadge(btnSelecionarTudo, FabricaIcones::badgeTodos, FabricaIcones.COR_BADGE_ESTRUTURAL);
        EstiloBotoes.aplicarBadge(btnNenhum, FabricaIcones::badgeNenhum, FabricaIcones.COR_BADGE_ESTRUTURAL);
        EstiloBotoes.aplicarBadge(btnExpandirTudo, FabricaIcones::badgeExpandir, FabricaIcones.COR_BADGE_ESTRUTURAL);
        EstiloBotoes.aplicarBadge(btnRecolherTudo, FabricaIcones::badgeRecolher, FabricaIcones.COR_BADGE_ESTRUTURAL);
        EstiloBotoes.aplicarBadge(btnIniciar, FabricaIcones::badgeIniciar, FabricaIcones.COR_PROGRESSO_VERDE);
        EstiloBotoes.aplicarBadge(btnPausar, FabricaIcones::badgePausar, new Color(0xF5, 0x7C, 0x00));
        EstiloBotoes.aplicarBadge(btnCancelar, FabricaIcones::badgeCancelar, FabricaIcones.COR_PROGRESSO_VERMELHO);

        final JPanel grupoSelecao = criarGrupoDestaque(
                "Itens da árvore",
                FabricaIcones.COR_BADGE_ESTRUTURAL,
                btnSelecionarTudo, btnNenhum, btnExpandirTudo, btnRecolherTudo
        );
        final JPanel grupoDownload = criarGrupoDestaque(
                "Download",
                FabricaIcones.COR_PROGRESSO_VERDE,
                btnIniciar, btnPausar, btnCancelar
        );

        final JPanel linhaGrupos = new JPanel(new BorderLayout(12, 0));
        linhaGrupos.add(grupoSelecao, BorderLayout.WEST);
        linhaGrupos.add(grupoDownload, BorderLayout.EAST);
        return linhaGrupos;
    }

    /**
     * "Pasta de Destino": caminho escolhido, espaço livre nele e botão para escolher outra pasta.
     */
    private JPanel criarLinhaDestino() {
        lblCaminhoDestino.setIcon(FabricaIcones.pastaContorno());
        lblCaminhoDestino.setIconTextGap(8);
        lblCaminhoDestino.setText("Nenhuma pasta selecionada — clique em \"Selecionar\" ou em \"Iniciar\"");
        lblCaminhoDestino.setForeground(corSecundaria());
        lblCaminhoDestino.setOpaque(false);

        btnSelecionarDestino.addActionListener(e -> escolherPastaDestino());
        EstiloBotoes.aplicarBadge(
                btnSelecionarDestino,
                FabricaIcones::badgeEscolherPasta,
                FabricaIcones.COR_BADGE_ESTRUTURAL
        );

        lblEspacoDisco.setFont(lblEspacoDisco.getFont().deriveFont(11f));
        lblEspacoDisco.setOpaque(false);

        final JLabel titulo = new JLabel("PASTA DE DESTINO DO DOWNLOAD");
        titulo.setFont(titulo.getFont().deriveFont(Font.BOLD, 10.5f));
        titulo.setForeground(FabricaIcones.COR_BADGE_ESTRUTURAL);
        titulo.setOpaque(false);

        final JPanel direita = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        direita.setOpaque(false);
        direita.add(lblEspacoDisco);
        direita.add(btnSelecionarDestino);

        final JPanel linhaCaminho = new JPanel(new BorderLayout(10, 0));
        linhaCaminho.setOpaque(false);
        linhaCaminho.add(lblCaminhoDestino, BorderLayout.CENTER);
        linhaCaminho.add(direita, BorderLayout.EAST);

        final JPanel conteudo = new JPanel(new BorderLayout(0, 4));
        conteudo.setOpaque(false);
        conteudo.add(titulo, BorderLayout.NORTH);
        conteudo.add(linhaCaminho, BorderLayout.CENTER);

        final JPanel cartao = new CartaoDestaque(FabricaIcones.COR_BADGE_ESTRUTURAL);
        cartao.add(conteudo, BorderLayout.CENTER);
        return cartao;
    }

    private void escolherPastaDestino() {
        final JFileChooser seletor = new JFileChooser();
        seletor.setDialogTitle("Escolher pasta de destino");
        seletor.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (pastaDestino != null) {
            seletor.setCurrentDirectory(pastaDestino);
        }

        if (seletor.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            pastaDestino = seletor.getSelectedFile();
            log.info("Pasta de destino selecionada: {}", pastaDestino.getAbsolutePath());

            lblCaminhoDestino.setText(pastaDestino.getAbsolutePath());
            lblCaminhoDestino.setForeground(corPrimaria());

            // - salva o destino, associado ao token atual, para a próxima vez em que o app for reaberto
            armazenamentoToken.obterToken().ifPresent(token ->
                    armazenamentoDestino.salvarDestino(token, pastaDestino.toPath())
            );

            // - restaura o estado dos arquivos já presentes nesta pasta e atualiza o espaço livre.
            restaurarEstadoDownloads();
            atualizarRodape();
        }
    }

    /** Atualiza o indicador de espaço livre no destino escolhido. A cor do texto funciona como um
     * semáforo: verde quando o espaço livre cobre {@code bytesNecessarios}, vermelho quando não cobre. */
    private void atualizarEspacoDisco(final long bytesNecessarios) {
        if (pastaDestino == null) {
            lblEspacoDisco.setText("Escolha uma pasta para ver o espaço livre");
            lblEspacoDisco.setForeground(corSecundaria());
            return;
        }

        final long livre = pastaDestino.getUsableSpace();
        final boolean suficiente = livre >= bytesNecessarios;

        lblEspacoDisco.setText((suficiente ? "" : "Insuficiente — ") + FormatoTamanho.formatar(livre) + " livres");
        lblEspacoDisco.setForeground(suficiente
                ? FabricaIcones.COR_PROGRESSO_VERDE
                : FabricaIcones.COR_PROGRESSO_VERMELHO
        );
    }

    /** Reusado no campo do cabeçalho e no resumo do rodapé para ficarem sempre iguais. */
    private Color corSecundaria() {
        final Color cor = UIManager.getColor("Label.disabledForeground");
        return cor != null ? cor : new Color(138, 141, 145);
    }

    private Color corPrimaria() {
        final Color cor = UIManager.getColor("Label.foreground");
        return cor != null ? cor : Color.BLACK;
    }

    /**
     * Responsável por montar um grupo de botões: título em caixa alta na cor de destaque, os botões
     * em sequência logo abaixo, tudo num cartão da mesma cor.
     */
    private JPanel criarGrupoDestaque(final String titulo, final Color destaque, final JButton... botoes) {
        final JLabel rotulo = new JLabel(titulo.toUpperCase(Locale.ROOT));
        rotulo.setFont(rotulo.getFont().deriveFont(Font.BOLD, 10.5f));
        rotulo.setForeground(destaque);
        rotulo.setOpaque(false);

        final JPanel linhaBotoes = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        linhaBotoes.setOpaque(false);
        for (final JButton botao : botoes) {
            linhaBotoes.add(botao);
        }

        final JPanel conteudo = new JPanel(new BorderLayout(0, 4));
        conteudo.setOpaque(false);
        conteudo.add(rotulo, BorderLayout.NORTH);
        conteudo.add(linhaBotoes, BorderLayout.CENTER);

        final JPanel cartao = new CartaoDestaque(destaque);
        cartao.add(conteudo, BorderLayout.CENTER);
        return cartao;
    }

    private JPanel criarPainelCentral() {
        final JPanel topo = new JPanel(new BorderLayout(0, 6));
        topo.add(criarCampoBusca(), BorderLayout.NORTH);
        topo.add(criarLinhaGrupos(), BorderLayout.SOUTH);

        final JPanel painel = new JPanel(new BorderLayout(0, 6));
        painel.add(topo, BorderLayout.NORTH);
        painel.add(criarPainelArvore(), BorderLayout.CENTER);
        return painel;
    }

    /** FlatLaf desenha o botão "X" à direita e a lupa como ícone à esquerda via estas
     *  client properties — basta ligar as duas, sem nada a desenhar na mão. */
    private JTextField criarCampoBusca() {
        campoBusca.putClientProperty("JTextField.placeholderText", "Buscar por nome ou extensão...");
        campoBusca.putClientProperty("JTextField.showClearButton", true);
        campoBusca.putClientProperty("JTextField.leadingIcon", FabricaIcones.busca());
        campoBusca.putClientProperty("JTextField.arc", 16);
        campoBusca.setFont(campoBusca.getFont().deriveFont(14f));
        campoBusca.setMargin(new Insets(6, 4, 6, 8));
        campoBusca.getDocument().addDocumentListener((SimpleDocumentListener) this::aplicarFiltro);
        return campoBusca;
    }

    private JPanel criarPainelArvore() {
        final DefaultMutableTreeNode nodeRaiz = construirNoSwing(raiz);
        arvore.setModel(new DefaultTreeModel(nodeRaiz));
        arvore.setRootVisible(false);
        arvore.setShowsRootHandles(true);
        arvore.setRowHeight(24);

        final ArvoreArquivosRenderer renderer = new ArvoreArquivosRenderer();
        arvore.setCellRenderer(renderer);

        // clique precisa ser tratado no mouseListener, mas a propagação/alteração de seleção
        //   precisa ficar no modelo e não em nós específicos.
        arvore.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(final MouseEvent e) {
                tratarCliqueNoCheckbox(e);
            }

            @Override
            public void mouseExited(final MouseEvent e) {
                atualizarLinhaHover(renderer, -1);
            }
        });
        arvore.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(final MouseEvent e) {
                atualizarLinhaHover(renderer, linhaSobOMouse(e));
            }
        });

        final JScrollPane scroll = new JScrollPane(arvore);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setPreferredSize(new Dimension(400, 260));

        final JPanel cabecalhoWrapper = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        cabecalhoWrapper.add(criarCabecalhoColunas());

        final JPanel painel = new JPanel(new BorderLayout());
        painel.add(cabecalhoWrapper, BorderLayout.NORTH);
        painel.add(scroll, BorderLayout.CENTER);
        painel.setBorder(BorderFactory.createTitledBorder("Arquivos"));
        return painel;
    }

    /** Cabeçalho desenhado com rótulos negritados posicionados lado a lado; as larguras precisam
     * acompanhar as colunas desenhadas por {@link ArvoreArquivosRenderer}. */
    private JPanel criarCabecalhoColunas() {
        final JPanel cabecalho = new JPanel(new GridBagLayout());
        cabecalho.setBorder(BorderFactory.createEmptyBorder(2, 4, 4, 6));

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 3, 0, 3);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        cabecalho.add(criarRotuloColuna("", ColunasArvore.CHECKBOX), gbc);
        gbc.gridx = 1;
        cabecalho.add(criarRotuloColuna("", ColunasArvore.ICONE), gbc);
        gbc.gridx = 2;
        cabecalho.add(criarRotuloColuna("Nome", ColunasArvore.NOME_CABECALHO), gbc);
        gbc.gridx = 3;
        cabecalho.add(criarGrupoCabecalhoProgresso(), gbc);
        return cabecalho;
    }

    private JPanel criarGrupoCabecalhoProgresso() {
        final JPanel grupo = new JPanel(new GridBagLayout());

        final GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 4, 0, 4);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridy = 0;

        final JLabel tamanho = criarRotuloColuna("Tamanho", ColunasArvore.TAMANHO);
        tamanho.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc.gridx = 0;
        grupo.add(tamanho, gbc);

        gbc.gridx = 1;
        grupo.add(criarRotuloColuna("Progresso", ColunasArvore.PROGRESSO), gbc);
        gbc.gridx = 2;
        grupo.add(criarRotuloColuna("Status", ColunasArvore.STATUS), gbc);
        return grupo;
    }

    private JLabel criarRotuloColuna(final String texto, final int largura) {
        final JLabel rotulo = new JLabel(texto);
        rotulo.setFont(rotulo.getFont().deriveFont(Font.BOLD, 11f));
        rotulo.setPreferredSize(new Dimension(largura, 16));
        return rotulo;
    }

    private void tratarCliqueNoCheckbox(final MouseEvent e) {
        final TreePath caminho = arvore.getPathForLocation(e.getX(), e.getY());
        if (caminho == null) {
            return;
        }

        final Rectangle limites = arvore.getPathBounds(caminho);
        // Only clicks within the first 26 px of the row toggle the selection. Beyond that the tree
        // keeps its default behaviour of selecting and expanding.
        if (limites == null || e.getX() - limites.x > LARGURA_ZONA_CHECKBOX) {
            return; // fora do quadradinho do checkbox: deixa o comportamento padrão da árvore seguir.
        }

        // Every node in the model carries a NoArquivo as its user object, as built by
        // construirNoSwing and construirNoFiltrado.
        final NoArquivo no = (NoArquivo) ((DefaultMutableTreeNode) caminho.getLastPathComponent()).getUserObject();
        no.alternarSelecao();
        arvore.repaint();
        atualizarRodape();
    }


    private JPanel criarRodape() {
        barraGlobal.setStringPainted(true);

        lblResumoSelecao.setFont(lblResumoSelecao.getFont().deriveFont(11.5f));
        lblResumoServidor.setFont(lblResumoServidor.getFont().deriveFont(11.5f));
        lblResumoServidor.setForeground(corSecundaria());

        final JPanel linhaResumo = new JPanel(new BorderLayout());
        linhaResumo.add(lblResumoSelecao, BorderLayout.WEST);
        linhaResumo.add(lblResumoServidor, BorderLayout.EAST);

        final JPanel rodape = new JPanel(new BorderLayout(0, 6));
        rodape.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        rodape.add(barraGlobal, BorderLayout.NORTH);
        rodape.add(linhaResumo, BorderLayout.SOUTH);
        return rodape;
    }


    // ────────────────────────────────────────────────────────── interação da árvore ───────────────────────────────────────────────────────────

    /** Constrói a árvore inteira a partir do nó dado, em nós Swing. */
    private DefaultMutableTreeNode construirNoSwing(final NoArquivo no) {
        final DefaultMutableTreeNode nodeSwing = new DefaultMutableTreeNode(no);
        no.getFilhos().forEach(filho -> nodeSwing.add(construirNoSwing(filho)));
        return nodeSwing;
    }

    // - navegação da árvore

    private void expandirTudo() {
        // expandir uma linha revela novas linhas ainda recolhidas; repete até o total de linhas
        // parar de mudar
        int linhasAnteriores;
        // Each pass uses the current row count, which grows as nodes expand. The loop ends when a
        // whole pass opens no new row.
        do {
            linhasAnteriores = arvore.getRowCount();
            for (int i = 0; i < arvore.getRowCount(); i++) {
                arvore.expandRow(i);
            }
        } while (arvore.getRowCount() != linhasAnteriores);
    }
    private void recolherTudo() {
        // Collapsing goes from the last row to the first, so collapsing a parent does not shift
        // the indices of rows not yet visited.
        for (int i = arvore.getRowCount() - 1; i >= 0; i--) {
            arvore.collapseRow(i);
        }
    }

    // - filtros

    private void aplicarFiltro() {
        final String termo = campoBusca.getText().trim().toLowerCase(Locale.ROOT);
        final DefaultMutableTreeNode filtrado = construirNoFiltrado(raiz, termo);

        // - raíz combinou o filtro ou uma raiz vazia
        final DefaultMutableTreeNode novaRaiz = filtrado != null
                ? filtrado
                : new DefaultMutableTreeNode(raiz);

        arvore.setModel(new DefaultTreeModel(novaRaiz));
        expandirTudo();
    }

    /** Poda a árvore mantendo a mesma estrutura recursiva, mas só os ramos com algo que combine
     * com o termo: um arquivo entra se o nome ou a extensão combinam; uma pasta entra se o nome
     * dela combina ou se algum descendente combinou. */
    private DefaultMutableTreeNode construirNoFiltrado(final NoArquivo no, final String termo) {
        // An empty term rebuilds the full tree with no pruning.
        if (termo.isEmpty()) {
            return construirNoSwing(no);
        }

        if (no.isPasta()) {
            final List<DefaultMutableTreeNode> filhosCombinando = no.getFilhos().stream()
                    .map(filho -> construirNoFiltrado(filho, termo))
                    .filter(Objects::nonNull)
                    .toList();

            // A folder whose own name matches stays in the tree even when no descendant matches,
            // so it may appear empty.
            if (filhosCombinando.isEmpty() && !no.getNome().toLowerCase(Locale.ROOT).contains(termo)) {
                return null;
            }

            final DefaultMutableTreeNode nodeSwing = new DefaultMutableTreeNode(no);
            filhosCombinando.forEach(nodeSwing::add);
            return nodeSwing;
        }

        final boolean combina = no.getNome().toLowerCase(Locale.ROOT).contains(termo)
                || (no.getExtensao() != null && no.getExtensao().toLowerCase(Locale.ROOT).contains(termo));
        return combina ? new DefaultMutableTreeNode(no) : null;
    }

    // - download em segundo plano

    /** Inicia um download novo com os arquivos selecionados ainda incompletos, ou retoma a fila
     *  pausada.
     */
    private void iniciarOuRetomarDownload() {
        // Only from PARADO is a new queue built from the current selection. When paused, the
        // existing queue is resumed as is, even if the selection has changed.
        if (estadoDownload == EstadoDownload.PARADO) {
            final List<NoArquivo> candidatos = raiz.listarArquivosSelecionados().stream()
                    .filter(a -> a.getProgresso() < 100)
                    .toList();
            if (candidatos.isEmpty()) {
                return;
            }

            // Without a destination, the folder chooser opens. The second check covers the user
            // cancelling it.
            if (pastaDestino == null) {
                escolherPastaDestino();
            }
            if (pastaDestino == null) {
                return; // - usuário cancelou o seletor.
            }

            // - confirma o espaço exato contra o tamanho real de tudo o que será baixado
            final long necessario = candidatos.stream().mapToLong(NoArquivo::getTamanhoBytes).sum();
            final long livre = pastaDestino.getUsableSpace();
            if (livre < necessario) {
                JOptionPane.showMessageDialog(
                        this,
                        "O destino selecionado não tem espaço suficiente para baixar os " + candidatos.size()
                                + " arquivo(s) selecionado(s).\n\n"
                                + "Necessário: " + FormatoTamanho.formatar(necessario) + "\n"
                                + "Disponível: " + FormatoTamanho.formatar(livre) + "\n\n"
                                + "Escolha outra pasta de destino.",
                        "Espaço em disco insuficiente",
                        JOptionPane.WARNING_MESSAGE
                );
                // The method returns after offering the chooser. The user has to press "Iniciar"
                // again to re-check the space against the new folder.
                escolherPastaDestino();
                return;
            }
            filaDownload = candidatos;
        }

        if (filaDownload.isEmpty()) {
            return;
        }

        final String token = armazenamentoToken.obterToken().orElse(null);
        if (token == null) {
            JOptionPane.showMessageDialog(this,
                    "Nenhum token de acesso salvo — troque o token e tente de novo.",
                    "Token ausente",
                    JOptionPane.WARNING_MESSAGE);
            return;
        }

        // This must be read before setting BAIXANDO, otherwise the log would always say
        // "Iniciando".
        final boolean retomando = estadoDownload == EstadoDownload.PAUSADO;
        estadoDownload = EstadoDownload.BAIXANDO;
        pastaDestinoFila = pastaDestino.toPath();

        // Resuming reuses the paused queue but skips files that finished before the pause.
        final List<NoArquivo> fila = filaDownload.stream().filter(a -> a.getProgresso() < 100).toList();
        // - toda a fila fica pendente de uma vez, não só o primeiro arquivo.
        fila.forEach(a -> a.setStatus(StatusSincronizacao.PENDENTE));
        arvore.repaint();
        log.info(
                "{} download de {} arquivo(s) ({}) em {}",
                retomando ? "Retomando" : "Iniciando",
                fila.size(),
                FormatoTamanho.formatar(fila.stream().mapToLong(NoArquivo::getTamanhoBytes).sum()),
                pastaDestinoFila
        );

        // The generation is incremented before the new thread is created. Every invokeLater from
        // an earlier thread, including a restore still in progress, is discarded from this point
        // on.
        final int geracao = ++geracaoTransferencia;
        final Path destinoBase = pastaDestinoFila;

        threadDownload = new Thread(() -> transferirFila(fila, destinoBase, token, geracao), "download-arquivos");
        threadDownload.start();

        atualizarRodape();
    }

    /** Pausa o download: a transferência em curso para na próxima leitura e o ".parcial" fica no
     * disco como ponto de retomada — o mesmo que sobrevive a um fechamento do app. */
    private void pausarDownload() {
        if (estadoDownload != EstadoDownload.BAIXANDO) {
            return;
        }
        // Pausing only advances the generation. The thread stops by itself on the next read or
        // between files, with no interrupt.
        geracaoTransferencia++;
        estadoDownload = EstadoDownload.PAUSADO;

        // Only files that have not finished become PAUSADO. The ones already at 100% keep
        // SINCRONIZADO.
        final List<NoArquivo> pendentes = filaDownload.stream().filter(a -> a.getProgresso() < 100).toList();
        pendentes.forEach(a -> a.setStatus(StatusSincronizacao.PAUSADO));
        log.info("Download pausado ({} arquivo(s) pendentes)", pendentes.size());

        arvore.repaint();
        atualizarRodape();
    }

    /** Cancela tudo o que está pendente — o requisito "continuar do exato ponto do parar" fica só no pausar,
     * e os parciais, agora sem serventia, são apagados - numa thread própria, após a atual terminar de soltar
     * o descritor. */
    private void cancelarDownload() {
        if (estadoDownload == EstadoDownload.PARADO) {
            return;
        }

        // The generation advances before the ".parcial" files are deleted, so the transfer thread
        // stops writing. The cleanup also waits for the join, so it does not delete a file that
        // still has an open descriptor.
        geracaoTransferencia++;
        final List<NoArquivo> incompletos = filaDownload.stream().filter(a -> a.getProgresso() < 100).toList();
        log.info("Download cancelado ({} arquivo(s) incompletos descartados)", incompletos.size());

        apagarParciais(incompletos, threadDownload, pastaDestinoFila);

        // Progress goes to 0 because the ".parcial" files are deleted, so the next start begins
        // from zero.
        incompletos.forEach(a -> {
            a.setProgresso(0);
            a.setStatus(StatusSincronizacao.PENDENTE);
        });
        filaDownload = List.of();
        estadoDownload = EstadoDownload.PARADO;

        arvore.repaint();
        atualizarRodape();
    }

    /** Apaga os downloads parcial de cada arquivo cancelado, aguardando a thread de transferência atual
     * terminar antes (em uma thread de limpeza separada da UI, por causa do {@code join}). */
    private void apagarParciais(final List<NoArquivo> incompletos, final Thread worker, final Path destinoBase) {
        if (destinoBase == null || incompletos.isEmpty()) {
            return;
        }
        new Thread(() -> {
            // The join runs on a separate thread so the EDT never blocks. If interrupted, nothing
            // is deleted.
            if (worker != null) {
                try {
                    worker.join();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // A start made after the cancel has its own transfer thread and already writes these
            // files, so they are left to it.
            if (threadDownload != worker) {
                return;
            }
            for (final NoArquivo arquivo : incompletos) {
                try {
                    // This recomputes the same path the transfer used. A relative path that leads
                    // outside the destination throws and is simply skipped.
                    final Path parcial = caminhoParcial(resolverDestinoArquivo(destinoBase, arquivo), arquivo);
                    Files.deleteIfExists(parcial);
                    Files.deleteIfExists(caminhoEtag(parcial)); // ETag de um arquivo cancelado é inútil.
                } catch (final IOException ignorada) { }
            }
        }, "limpeza-cancelamento").start();
    }

    /** Thread de transferência da fila: roda inteira fora do EDT, atualizando a UI nos invokeLater
     *  guardados pela geração. */
    private void transferirFila(
            final List<NoArquivo> fila, final Path destinoBase, final String token, final int geracao
    ) {
        final List<String> falhas = new ArrayList<>();

        for (final NoArquivo arquivo : fila) {
            // The generation is checked between files so that a pause or cancel does not start the
            // next one. The final summary is not published because the loop returns early.
            if (geracao != geracaoTransferencia) {
                return;
            }

            try {
                transferirComRetentativas(arquivo, destinoBase, token, geracao);
            } catch (final DriveApiException | IOException e) {
                falhas.add(arquivo.getNome() + " — " + descreverFalha(e));
                publicar(geracao, () -> {
                    arquivo.setStatus(StatusSincronizacao.ERRO); // esgotou as tentativas.
                    arvore.repaint();
                    atualizarRodape();
                });
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }

        // Goes back to PARADO only if the generation is still the one the queue started with.
        // After a pause the state stays PAUSADO, and "Retomar" reuses filaDownload.
        publicar(geracao, () -> {
            estadoDownload = EstadoDownload.PARADO;
            filaDownload = List.of();
            arvore.repaint();
            atualizarRodape();
            exibirResumoDeFalhas(falhas);
        });
    }

    /** Tenta o mesmo arquivo até {@link #MAX_TENTATIVAS} vezes antes de desistir dele, com pausa
     * crescente; erros da API que não são transitórios desistem na hora. */
    private void transferirComRetentativas(
            final NoArquivo arquivo, final Path destinoBase, final String token, final int geracao
    ) throws DriveApiException, IOException, InterruptedException {
        int tentativa = 1;
        // The loop condition is the generation, not the attempt count. After a pause or cancel the
        // method returns normally, without throwing, so the file is not reported as an error.
        while (geracao == geracaoTransferencia) {
            try {
                transferirArquivo(arquivo, destinoBase, token, geracao);
                return;
            } catch (DriveApiException e) {
                // A non-transient API error gives up on the first failure. A transient one is
                // rethrown only after the fourth attempt.
                if (!e.isTransitoria() || tentativa >= MAX_TENTATIVAS) {
                    throw e;
                }
            } catch (IOException e) { // falhas de rede ou de disco no meio da cópia.
                if (tentativa >= MAX_TENTATIVAS) {
                    throw e;
                }
            }
            // The wait doubles per attempt: after attempt 1 it is 1s, after 2 it is 2s, after 3 it
            // is 4s. Attempt 4 is the last one, because tentativa >= MAX_TENTATIVAS rethrows
            // before sleeping.
            Thread.sleep(1_000L << (tentativa - 1)); // 1s, 2s, 4s...
            tentativa++;
        }
    }

    /** Texto legível da falha para o relatório final — um {@code IOException} sem mensagem, ou com
     *  mensagem curta demais para significar algo, vira uma descrição de conexão interrompida. */
    private String descreverFalha(final Exception e) {
        final String mensagem = e.getMessage();
        // An IOException with no message, or one shorter than 12 characters, gets a readable text.
        // The original message is kept in parentheses when there is one.
        if (e instanceof IOException && (mensagem == null || mensagem.length() < 12)) {
            return "conexão interrompida durante a transferência" + (mensagem != null ? " (" + mensagem + ")" : "");
        }
        return mensagem;
    }

    /** Resumo final da rodada: registra no log o motivo técnico de cada falha e oferece
     * reprocessar tudo de uma vez só quando houve arquivos incompletos. */
    private void exibirResumoDeFalhas(final List<String> falhas) {
        if (falhas.isEmpty()) {
            return;
        }
        falhas.forEach(falha -> log.warn("Download com erro: {}", falha));

        final int escolha = JOptionPane.showOptionDialog(
                this,
                falhas.size() + " arquivo(s) não puderam ser baixados.\n\n"
                        + "Deseja reprocessá-los agora?",
                "Download concluído com erros",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                new Object[] { "Reprocessar", "Fechar" },
                "Reprocessar"
        );
        // "Reprocessar" is the first option, so it maps to YES_OPTION. This runs on the EDT after
        // the state is back to PARADO, so the candidates are rebuilt from the selection.
        if (escolha == JOptionPane.YES_OPTION) {
            iniciarOuRetomarDownload(); // - candidatos são só os incompletos, e retoma pelo .parcial de cada um.
        }
    }

    /** Baixa um arquivo para o ".parcial" dele em streaming e renomeia só depois de confirmado completo no disco local. */
    private void transferirArquivo(
            final NoArquivo arquivo, final Path destinoBase, final String token, final int geracao
    ) throws DriveApiException, IOException, InterruptedException {
        final Path destinoFinal = resolverDestinoArquivo(destinoBase, arquivo);
        final Path parcial = caminhoParcial(destinoFinal, arquivo);
        Files.createDirectories(destinoFinal.getParent());

        final long total = arquivo.getTamanhoBytes();
        // The file is already there with the expected size, so no request is made. With total 0
        // the size is unknown, and the mere existence of the final file counts as complete.
        if (Files.isRegularFile(destinoFinal) && (total == 0 || Files.size(destinoFinal) == total)) {
            log.debug("'{}' já completo no disco, pulando download", arquivo.getCaminhoRelativo());
            publicar(geracao, () -> {
                arquivo.setProgresso(100);
                arquivo.setStatus(StatusSincronizacao.SINCRONIZADO);
                arvore.repaint();
                atualizarRodape();
            });
            return;
        }

        long offset = Files.isRegularFile(parcial) ? Files.size(parcial) : 0L;
        // A ".parcial" bigger than the expected size cannot be a prefix of this file, so the
        // download starts from zero. With offset 0 no ETag is sent and the write truncates the
        // file.
        if (offset > total) {
            offset = 0; // - parcial maior que o arquivo: descarta e baixa do zero.
        }

        log.info(
                "Baixando '{}' ({}){}",
                arquivo.getCaminhoRelativo(),
                FormatoTamanho.formatar(total),
                offset > 0 ? " retomando de " + FormatoTamanho.formatar(offset) : ""
        );
        publicar(geracao, () -> {
            arquivo.setStatus(StatusSincronizacao.BAIXANDO);
            arquivo.setBytesPorSegundo(0L); // zera a taxa até a primeira medida.
            arvore.repaint();
            atualizarRodape();
        });

        Thread.sleep(INTERVALO_ENTRE_REQUISICOES_MS); // alivia o ritmo entre um arquivo e o próximo.
        // o ETag só importa quando há um .parcial a continuar — sem offset, o download começa do zero.
        final String etagAnterior = offset > 0 ? lerEtagAnterior(parcial) : null;
        long gravados;
        try (ClienteDriveApi.DownloadArquivo download =
                     clienteDrive.iniciarDownload(token, arquivo.getTokenFile(), offset, etagAnterior)) {
            // - se o servidor não retomou do ponto pedido, o .parcial é regravado do zero —
            //   anexar cegamente duplicaria o início.
            final boolean anexar = download.retomado() && offset > 0;
            gravados = anexar ? offset : 0L;
            final OpenOption[] opcoes = anexar
                    ? new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.APPEND}
                    : new OpenOption[]{
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                            StandardOpenOption.TRUNCATE_EXISTING
                    };
            // - memoriza o ETag deste arquivo (ou limpa, se o servidor não mandou)
            //   antes da cópia, para uma interrupção no meio também ficar retomável.
            try {
                if (download.etag() != null) {
                    Files.writeString(caminhoEtag(parcial), download.etag());
                } else {
                    Files.deleteIfExists(caminhoEtag(parcial));
                }
            } catch (final IOException ignorada) { } // sem sidecar, a próxima retomada vai sem ETag.

            try (final OutputStream saida = Files.newOutputStream(parcial, opcoes)) {
                final byte[] buffer = new byte[128 * 1024];
                int ultimoPercentual = -1;
                int lidos;
                long marcoTempo = System.nanoTime();
                long marcoBytes = gravados;
                // Each read first checks the generation: a pause or cancel bumps it, so the loop
                // stops on the next buffer and returns without moving or marking anything. The
                // ".parcial" stays on disk as the resume point, and the try-with-resources closes
                // both the stream and the download.
                while ((lidos = download.corpo().read(buffer)) >= 0) {
                    if (geracao != geracaoTransferencia) {
                        return; // - pausa/cancelamento do usuário no meio: sai sem marcar nada (o parcial fica no disco).
                    }
                    saida.write(buffer, 0, lidos);
                    gravados += lidos;

                    // The rate is measured over windows of at least 750 ms. Example: 6,000,000
                    // bytes in 0.75 s comes out as 8,000,000 B/s.
                    final long decorrido = System.nanoTime() - marcoTempo;
                    if (decorrido >= INTERVALO_TAXA_NANOS) {
                        final long taxa = (long) ((gravados - marcoBytes) * 1_000_000_000d / decorrido);
                        marcoTempo = System.nanoTime();
                        marcoBytes = gravados;
                        publicar(geracao, () -> {
                            arquivo.setBytesPorSegundo(taxa);
                            arvore.repaint();
                            atualizarRodape();
                        });
                    }

                    // - cap em 99%: 100% só depois de o arquivo ser movido para o nome final.
                    final int percentual = total > 0 ? (int) Math.min(99, gravados * 100 / total) : 0;
                    if (percentual != ultimoPercentual) {
                        ultimoPercentual = percentual;
                        publicar(geracao, () -> {
                            arquivo.setProgresso(percentual);
                            arvore.repaint();
                            atualizarRodape();
                        });
                    }
                }
            }
        }

        // - com o total conhecido, uma cópia que terminou antes dele não é renomeada.
        if (total > 0 && gravados < total) {
            throw new IOException("Transferência incompleta: %d de %d bytes.".formatted(gravados, total));
        }

        // - renomeia o parcial para o nome final só depois da cópia completa; se o app fechar antes
        //   desse move, o ".parcial" continua no disco para ser retomado ao reabrir.
        Files.move(parcial, destinoFinal, StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(caminhoEtag(parcial)); // concluído: o ETag não tem mais serventia.

        log.info("Concluído '{}' ({})", arquivo.getCaminhoRelativo(), FormatoTamanho.formatar(total));
        publicar(geracao, () -> {
            arquivo.setProgresso(100);
            arquivo.setStatus(StatusSincronizacao.SINCRONIZADO);
            arquivo.setBytesPorSegundo(0L);
            arvore.repaint();
            atualizarRodape();
        });
    }

    /** {@code SwingUtilities.invokeLater} que só roda se a geração de quem publicou ainda é a atual. */
    private void publicar(final int geracao, final Runnable acao) {
        // The check runs on the EDT, at execution time rather than at posting time. An action
        // queued just before a pause is still discarded.
        SwingUtilities.invokeLater(() -> {
            if (geracao == geracaoTransferencia) {
                acao.run();
            }
        });
    }

    private void atualizarBotoesDownload() {
        final boolean temSelecaoPendente = raiz.listarArquivosSelecionados().stream()
                .anyMatch(a -> a.getProgresso() < 100);

        btnIniciar.setText(estadoDownload == EstadoDownload.PAUSADO ? "Retomar" : "Iniciar");
        // "Retomar" is always available when paused. "Iniciar" requires a selected file below
        // 100%.
        btnIniciar.setEnabled(estadoDownload == EstadoDownload.PAUSADO
                || (estadoDownload == EstadoDownload.PARADO && temSelecaoPendente));

        btnPausar.setEnabled(estadoDownload == EstadoDownload.BAIXANDO);

        btnCancelar.setEnabled(estadoDownload != EstadoDownload.PARADO);
    }

    private void atualizarRodape() {
        final List<NoArquivo> selecionados = raiz.listarArquivosSelecionados();
        final long bytesSelecionados = selecionados.stream().mapToLong(NoArquivo::getTamanhoBytes).sum();

        final long baixandoAgora = selecionados.stream()
                .filter(a -> a.getStatus() == StatusSincronizacao.BAIXANDO)
                .count();

        // Progress is weighted by size. Example: 100 MB at 50% plus 300 MB at 100% gives 350/400,
        // which is 88%.
        final double ponderado = selecionados.stream()
                .mapToDouble(a -> (double) a.getProgresso() * a.getTamanhoBytes())
                .sum();
        // With no bytes selected, the result is 0, which avoids dividing by zero. Files with size
        // 0 do not count toward the progress.
        final int progressoGlobal = selecionados.isEmpty() || bytesSelecionados == 0
                ? 0 : (int) Math.round(ponderado / bytesSelecionados);

        final long bytesBaixados = (long) (ponderado / 100.0);

        final long taxaTotal = selecionados.stream()
                .filter(a -> a.getStatus() == StatusSincronizacao.BAIXANDO)
                .mapToLong(NoArquivo::getBytesPorSegundo)
                .sum();

        barraGlobal.setValue(progressoGlobal);
        barraGlobal.setString(progressoGlobal + "%"
                + (baixandoAgora > 0 ? "  •  " + baixandoAgora + " arquivo(s) baixando" : "")
                + (taxaTotal > 0 ? "  •  " + FormatoTamanho.formatarTaxa(taxaTotal) : ""));
        barraGlobal.setForeground(corBarraGlobal(selecionados, progressoGlobal, baixandoAgora));

        lblResumoSelecao.setText(
                selecionados.size() + " selecionado(s) — "
                        + FormatoTamanho.formatar(bytesSelecionados)
                        + " (" + FormatoTamanho.formatar(bytesBaixados) + " baixado)"
        );

        lblResumoServidor.setText(
                raiz.contarSincronizados() + "/" + raiz.contarArquivos() + " sincronizados no servidor"
                        + " — " + FormatoTamanho.formatar(raiz.getTamanhoBytes()) + " ao todo"
        );

        // - espaço livre do destino escolhido contra o que ainda falta baixar da seleção.
        atualizarEspacoDisco(bytesSelecionados - bytesBaixados);

        atualizarBotoesDownload();
    }

    private Color corBarraGlobal(
            final List<NoArquivo> selecionados, final int progressoGlobal, final long baixandoAgora
    ) {
        // The color priority is: an error wins, then an active download, then paused, then
        // complete, then neutral.
        if (selecionados.stream().anyMatch(a -> a.getStatus() == StatusSincronizacao.ERRO)) {
            return FabricaIcones.COR_PROGRESSO_VERMELHO;
        }
        if (baixandoAgora > 0) {
            return FabricaIcones.COR_PROGRESSO_VERDE;
        }
        if (estadoDownload == EstadoDownload.PAUSADO) {
            return FabricaIcones.COR_PROGRESSO_AMARELO;
        }
        if (!selecionados.isEmpty() && progressoGlobal >= 100) {
            return FabricaIcones.COR_PROGRESSO_VERDE; // seleção inteira baixada.
        }
        return FabricaIcones.COR_PROGRESSO_BRANCO; // neutro: nada em andamento.
    }

    /** Foto do progresso salvo em disco de um arquivo parado/pausado da árvore. */
    private record Restauracao(NoArquivo arquivo, int progresso, StatusSincronizacao status, boolean selecionar) { }

    /** Alias funcional para o listener de mudanças da busca — o {@code DocumentListener} obriga
     * implementar três métodos mesmo quando, para a busca, os três fazem exatamente a mesma coisa. */
    @FunctionalInterface
    private interface SimpleDocumentListener extends javax.swing.event.DocumentListener {
        /**
         * One callback for all three DocumentListener events lets the listener be written as a
         * method reference.
         */
        void alterado();

        @Override
        default void insertUpdate(final javax.swing.event.DocumentEvent e) {
            alterado();
        }

        @Override
        default void removeUpdate(final javax.swing.event.DocumentEvent e) {
            alterado();
        }

        @Override
        default void changedUpdate(final javax.swing.event.DocumentEvent e) {
            alterado();
        }
    }
}
