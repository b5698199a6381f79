package br.com.elvidex.file_sync.ui.sincronizacao;

import static br.com.elvidex.file_sync.Telas.ESPERA;
import static br.com.elvidex.file_sync.Telas.botao;
import static br.com.elvidex.file_sync.Telas.clicar;
import static br.com.elvidex.file_sync.Telas.componentes;
import static br.com.elvidex.file_sync.Telas.dialogo;
import static br.com.elvidex.file_sync.Telas.entrarCom;
import static br.com.elvidex.file_sync.Telas.naEdt;
import static br.com.elvidex.file_sync.Telas.textos;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.AdditionalMatchers.gt;
import static org.mockito.ArgumentMatchers.notNull;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import br.com.elvidex.file_sync.EncerradorAplicacao;
import br.com.elvidex.file_sync.StandInDrive;
import br.com.elvidex.file_sync.marca.Marca;
import br.com.elvidex.file_sync.modelo.NoArquivo;
import br.com.elvidex.file_sync.modelo.NoArquivo.EstadoSelecao;
import br.com.elvidex.file_sync.modelo.StatusSincronizacao;
import br.com.elvidex.file_sync.servidor.ClienteDriveApiHttp;
import br.com.elvidex.file_sync.servidor.ConversorArvoreServidor;
import br.com.elvidex.file_sync.servidor.DriveApiException;
import br.com.elvidex.file_sync.token.ArmazenamentoDestino;
import br.com.elvidex.file_sync.ui.JanelaPrincipal;
import br.com.elvidex.file_sync.ui.componentes.FabricaIcones;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/** A janela principal com a entrega do stand-in: seleção, árvore, busca, pasta e downloads. */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PainelSincronizacaoTest {

    @TempDir
    static Path temporaria;

    StandInDrive servidor;
    byte[] praia = new byte[300_000];

    @MockitoBean
    EncerradorAplicacao encerrador;

    @MockitoSpyBean
    ClienteDriveApiHttp cliente;

    @Autowired
    JanelaPrincipal janela;

    @Autowired
    PainelSincronizacao painel;

    @BeforeAll
    void entrar() throws Exception {
        Path entrega = Files.createDirectories(temporaria.resolve("entrega"));
        Files.createDirectories(entrega.resolve("docs"));
        Files.createDirectories(entrega.resolve("fotos"));
        Files.write(entrega.resolve("docs/relatorio.pdf"), aleatorios(2000));
        Files.write(entrega.resolve("docs/Planilha: vendas?.xlsx"), aleatorios(1000));
        new Random(3).nextBytes(praia);
        Files.write(entrega.resolve("fotos/praia.jpg"), praia);
        Files.writeString(entrega.resolve("leia-me.txt"), "olá, mundo");
        servidor = StandInDrive.iniciar(entrega, "limiteBytesPorSegundo=100000");
        entrarCom(servidor.token());
        await().atMost(ESPERA).until(janela::isShowing);
    }

    @AfterAll
    void encerrarServidor() {
        servidor.close();
    }

    /** Recarrega a entrega pelo menu, sem pasta salva para o token: a árvore volta ao estado inicial. */
    @BeforeEach
    void recarregar() throws Exception {
        new ArmazenamentoDestino().salvarDestino(servidor.token(), temporaria.resolve("nenhuma"));
        recarregarPeloMenu();
    }

    @Test
    @Order(1)
    void iniciarSemPastaPedeUmaEBaixaOsSelecionados() throws Exception {
        marcar("docs", "leia-me.txt");
        clicar(botao(painel, "Iniciar"));
        Path destino = escolherPasta("destino");

        await().atMost(ESPERA).until(() -> status("relatorio.pdf", "Planilha: vendas?.xlsx", "leia-me.txt")
                .stream().allMatch(StatusSincronizacao.SINCRONIZADO::equals));
        assertThat(destino.resolve("docs/relatorio.pdf")).hasSameBinaryContentAs(servidor.pasta().resolve("docs/relatorio.pdf"));
        assertThat(destino.resolve("docs/Planilha_ vendas_.xlsx"))
                .hasSameBinaryContentAs(servidor.pasta().resolve("docs/Planilha: vendas?.xlsx"));
        assertThat(destino.resolve("leia-me.txt")).hasContent("olá, mundo");
        assertThat(destino.resolve("fotos")).doesNotExist();
        assertThat(parciais(destino.resolve("docs"))).isEmpty();
        assertThat(naEdt(() -> no("docs").getProgresso())).isEqualTo(100);
        assertThat(naEdt(() -> componentes(painel, JProgressBar.class).get(0).getString())).isEqualTo("100%");
    }

    @Test
    @Order(2)
    void selecaoEmTresEstadosPastasERodape() throws Exception {
        marcar("relatorio.pdf");
        assertThat(naEdt(() -> no("docs").getEstadoSelecao())).isEqualTo(EstadoSelecao.PARCIAL);
        assertThat(textos(painel)).contains("1 selecionado(s) — " + FormatoTamanho.formatar(2000) + " (— baixado)");

        marcar("docs");
        assertThat(naEdt(() -> no("docs").getEstadoSelecao())).isEqualTo(EstadoSelecao.MARCADO);
        List<String> linhaDocs = naEdt(() -> textosDaLinha("docs"));
        assertThat(linhaDocs).contains("docs", FormatoTamanho.formatar(3000), "0/2 sincronizados");

        naEdt(() -> botao(painel, "Todos").doClick());
        assertThat(textos(painel)).contains("4 selecionado(s) — " + FormatoTamanho.formatar(303_011) + " (— baixado)",
                "0/4 sincronizados no servidor — " + FormatoTamanho.formatar(303_011) + " ao todo");
        naEdt(() -> botao(painel, "Nenhum").doClick());
        assertThat(naEdt(() -> raiz().listarArquivosSelecionados())).isEmpty();
        assertThat(textos(painel)).contains("0 selecionado(s) — — (— baixado)");
    }

    @Test
    @Order(3)
    void expandirERecolherTudo() throws Exception {
        assertThat(naEdt(() -> arvore().getRowCount())).isEqualTo(3);
        naEdt(() -> botao(painel, "Expandir").doClick());
        assertThat(naEdt(() -> arvore().getRowCount())).isEqualTo(6);
        naEdt(() -> botao(painel, "Recolher").doClick());
        assertThat(naEdt(() -> arvore().getRowCount())).isEqualTo(3);
    }

    @Test
    @Order(4)
    void buscaPodaAArvoreELimparRestaura() throws Exception {
        JTextField busca = componentes(painel, JTextField.class).get(0);
        naEdt(() -> busca.setText("PDF"));
        assertThat(naEdt(this::linhasVisiveis)).containsExactly("docs", "relatorio.pdf");
        naEdt(() -> busca.setText("praia"));
        assertThat(naEdt(this::linhasVisiveis)).containsExactly("fotos", "praia.jpg");
        naEdt(() -> busca.setText(""));
        assertThat(naEdt(this::linhasVisiveis))
                .containsExactly("docs", "Planilha: vendas?.xlsx", "relatorio.pdf", "fotos", "praia.jpg", "leia-me.txt");
    }

    @Test
    @Order(5)
    void selecionarPastaMostraOEspacoLivreEALembraParaOToken() throws Exception {
        marcar("leia-me.txt");
        clicar(botao(painel, "Selecionar"));
        Path destino = escolherPasta("escolhida");

        assertThat(textos(painel)).contains(destino.toFile().getAbsolutePath());
        JLabel espaco = naEdt(this::rotuloEspaco);
        assertThat(espaco.getText()).doesNotStartWith("Insuficiente");
        assertThat(espaco.getForeground()).isEqualTo(FabricaIcones.COR_PROGRESSO_VERDE);
        assertThat(new ArmazenamentoDestino().obterDestino(servidor.token())).contains(destino);
    }

    @Test
    @Order(6)
    void pausarGuardaOParcialERetomarContinuaComRange() throws Exception {
        Path destino = iniciarPraiaNumaPastaNova("pausa");
        await().atMost(ESPERA).until(() -> naEdt(() -> textosDaLinha("praia.jpg")).stream().anyMatch(t -> t.endsWith("/s")));
        clicar(botao(painel, "Pausar"));
        await().atMost(ESPERA).until(() -> status("praia.jpg").get(0) == StatusSincronizacao.PAUSADO);
        assertThat(parciais(destino.resolve("fotos"))).hasSize(2).anyMatch(n -> n.endsWith(".parcial"))
                .anyMatch(n -> n.endsWith(".parcial.etag"));

        clicar(botao(painel, "Retomar"));
        await().atMost(ESPERA).until(() -> status("praia.jpg").get(0) == StatusSincronizacao.SINCRONIZADO);
        assertThat(Files.readAllBytes(destino.resolve("fotos/praia.jpg"))).isEqualTo(praia);
        assertThat(parciais(destino.resolve("fotos"))).isEmpty();
        verify(cliente).iniciarDownload(eq(servidor.token()), eq(naEdt(() -> no("praia.jpg").getTokenFile())), gt(0L), notNull());
    }

    @Test
    @Order(7)
    void retomarRecomecaQuandoOArquivoMudouNoServidor() throws Exception {
        Path destino = iniciarPraiaNumaPastaNova("mudou");
        clicar(botao(painel, "Pausar"));
        await().atMost(ESPERA).until(() -> status("praia.jpg").get(0) == StatusSincronizacao.PAUSADO);
        Path noServidor = servidor.pasta().resolve("fotos/praia.jpg");
        praia = aleatorios(praia.length);
        Files.write(noServidor, praia);
        Files.setLastModifiedTime(noServidor, FileTime.fromMillis(System.currentTimeMillis() + 60_000));

        clicar(botao(painel, "Retomar"));
        await().atMost(ESPERA).until(() -> status("praia.jpg").get(0) == StatusSincronizacao.SINCRONIZADO);
        assertThat(Files.readAllBytes(destino.resolve("fotos/praia.jpg"))).isEqualTo(praia);
    }

    @Test
    @Order(8)
    void cancelarApagaOsParciaisEZeraOProgresso() throws Exception {
        Path destino = iniciarPraiaNumaPastaNova("cancelado");
        clicar(botao(painel, "Cancelar"));

        await().atMost(ESPERA).until(() -> parciais(destino.resolve("fotos")).isEmpty());
        assertThat(naEdt(() -> no("praia.jpg").getProgresso())).isZero();
        assertThat(status("praia.jpg")).containsExactly(StatusSincronizacao.PENDENTE);
        assertThat(naEdt(() -> botao(painel, "Iniciar").isEnabled())).isTrue();
    }

    @Test
    @Order(9)
    void reabrirComOMesmoTokenRestauraPastaEEstado() throws Exception {
        marcar("relatorio.pdf");
        Path destino = iniciarPraiaNumaPastaNova("reaberta");
        assertThat(status("relatorio.pdf")).containsExactly(StatusSincronizacao.SINCRONIZADO);
        clicar(botao(painel, "Pausar"));
        await().atMost(ESPERA).until(() -> status("praia.jpg").get(0) == StatusSincronizacao.PAUSADO);

        recarregarPeloMenu();
        await().atMost(ESPERA).until(() -> status("praia.jpg").get(0) == StatusSincronizacao.PAUSADO);
        Path parcial;
        try (Stream<Path> arquivos = Files.list(destino.resolve("fotos"))) {
            parcial = arquivos.filter(p -> p.toString().endsWith(".parcial")).findFirst().orElseThrow();
        }
        assertThat(naEdt(() -> no("praia.jpg").getProgresso())).isEqualTo((int) (Files.size(parcial) * 100 / praia.length));
        assertThat(naEdt(() -> no("praia.jpg").isSelecionado())).isTrue();
        assertThat(naEdt(() -> no("relatorio.pdf").getProgresso())).isEqualTo(100);
        assertThat(status("relatorio.pdf")).containsExactly(StatusSincronizacao.SINCRONIZADO);
        assertThat(textos(painel)).contains(destino.toFile().getAbsolutePath());
    }

    @Test
    @Order(10)
    void errosTransitoriosSaoRepetidosEParcialMaiorRecomecaDoZero() throws Exception {
        clicar(botao(painel, "Selecionar"));
        Path destino = escolherPasta("repetida");
        String relatorio = naEdt(() -> no("relatorio.pdf").getTokenFile());
        Files.createDirectories(destino.resolve("docs"));
        Files.write(destino.resolve("docs/" + relatorio + ".parcial"), new byte[5000]);
        doThrowUmaVez(new DriveApiException("Servidor indisponível (HTTP 503).", 503), relatorio);

        marcar("relatorio.pdf");
        clicar(botao(painel, "Iniciar"));
        await().atMost(ESPERA).until(() -> status("relatorio.pdf").get(0) == StatusSincronizacao.SINCRONIZADO);
        assertThat(destino.resolve("docs/relatorio.pdf")).hasSameBinaryContentAs(servidor.pasta().resolve("docs/relatorio.pdf"));
        verify(cliente, times(2)).iniciarDownload(anyString(), eq(relatorio), eq(0L), any());
    }

    @Test
    @Order(11)
    void falhasTerminamNumResumoQueOfereceReprocessar() throws Exception {
        String leiaMe = naEdt(() -> no("leia-me.txt").getTokenFile());
        NoArquivo fora = NoArquivo.arquivo("fora.txt", "txt", 14, StatusSincronizacao.PENDENTE, 0)
                .comOrigem(leiaMe).comCaminhoRelativo("../fora.txt");
        NoArquivo sumido = NoArquivo.arquivo("sumido.txt", "txt", 14, StatusSincronizacao.PENDENTE, 0)
                .comOrigem("0000000000000000").comCaminhoRelativo("sumido.txt");
        exibir(NoArquivo.pasta("Entrega").comFilhos(fora, sumido));
        clicar(botao(painel, "Selecionar"));
        Path destino = escolherPasta("erros/destino");
        naEdt(() -> botao(painel, "Todos").doClick());

        clicar(botao(painel, "Iniciar"));
        JDialog resumo = dialogo("Download concluído com erros");
        assertThat(textos(resumo)).anyMatch(t -> t.startsWith("2 arquivo(s) não puderam ser baixados."));
        assertThat(status("fora.txt", "sumido.txt")).containsOnly(StatusSincronizacao.ERRO);
        assertThat(destino.resolveSibling("fora.txt")).doesNotExist();
        assertThat(botao(resumo, "Reprocessar").isEnabled()).isTrue();
        clicar(botao(resumo, "Fechar"));
        await().atMost(ESPERA).until(() -> !resumo.isShowing());
    }

    @Test
    @Order(12)
    void selecaoMaiorQueOEspacoLivreAvisaEPedeOutraPasta() throws Exception {
        clicar(botao(painel, "Selecionar"));
        escolherPasta("pequena");
        exibir(NoArquivo.pasta("Entrega").comFilhos(NoArquivo.arquivo("enorme.iso", "iso", Long.MAX_VALUE / 4,
                StatusSincronizacao.PENDENTE, 0).comOrigem("0123456789abcdef").comCaminhoRelativo("enorme.iso")));
        naEdt(() -> botao(painel, "Todos").doClick());

        JLabel espaco = naEdt(this::rotuloEspaco);
        assertThat(espaco.getText()).startsWith("Insuficiente — ");
        assertThat(espaco.getForeground()).isEqualTo(FabricaIcones.COR_PROGRESSO_VERMELHO);

        clicar(botao(painel, "Iniciar"));
        clicar(botao(dialogo("Espaço em disco insuficiente"), "OK"));
        JDialog seletor = dialogo("Escolher pasta de destino");
        naEdt(() -> componentes(seletor, JFileChooser.class).get(0).cancelSelection());
        assertThat(status("enorme.iso")).containsExactly(StatusSincronizacao.PENDENTE);
    }

    // ───────────────────────────────────────────── apoio ─────────────────────────────────────────────

    private void recarregarPeloMenu() throws Exception {
        clicar(janela.getJMenuBar().getMenu(0).getItem(0));
        JDialog dialogo = entrarCom(servidor.token());
        await().atMost(ESPERA).until(() -> !dialogo.isShowing());
    }

    private void exibir(NoArquivo raiz) throws Exception {
        naEdt(() -> painel.exibirDados(new ConversorArvoreServidor.Resultado(
                "Entrega", "Cliente", null, null, null, Marca.padrao(), raiz)));
    }

    private Path escolherPasta(String nome) throws Exception {
        Path pasta = Files.createDirectories(temporaria.resolve(nome));
        JDialog seletor = dialogo("Escolher pasta de destino");
        naEdt(() -> {
            JFileChooser chooser = componentes(seletor, JFileChooser.class).get(0);
            chooser.setSelectedFile(pasta.toFile());
            chooser.approveSelection();
        });
        await().atMost(ESPERA).until(() -> textos(painel).contains(pasta.toFile().getAbsolutePath()));
        return pasta;
    }

    /** Escolhe uma pasta nova, inicia "praia.jpg" e espera o download passar dos 5%. */
    private Path iniciarPraiaNumaPastaNova(String pasta) throws Exception {
        clicar(botao(painel, "Selecionar"));
        Path destino = escolherPasta(pasta);
        marcar("praia.jpg");
        clicar(botao(painel, "Iniciar"));
        await().atMost(ESPERA).until(() -> naEdt(() -> no("praia.jpg").getProgresso() >= 5));
        return destino;
    }

    private void doThrowUmaVez(DriveApiException falha, String tokenFile) throws Exception {
        doThrow(falha).doCallRealMethod().when(cliente)
                .iniciarDownload(anyString(), eq(tokenFile), anyLong(), any());
    }

    /** Clica na caixa de seleção de cada nó, como o usuário, com a árvore toda aberta. */
    private void marcar(String... nomes) throws Exception {
        naEdt(() -> botao(painel, "Expandir").doClick());
        for (String nome : nomes) {
            naEdt(() -> {
                JTree arvore = arvore();
                Rectangle limites = arvore.getPathBounds(caminho(nome));
                arvore.dispatchEvent(new MouseEvent(arvore, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        limites.x + 6, limites.y + limites.height / 2, 1, false, MouseEvent.BUTTON1));
            });
        }
    }

    private TreePath caminho(String nome) {
        JTree arvore = arvore();
        for (int linha = 0; linha < arvore.getRowCount(); linha++) {
            TreePath caminho = arvore.getPathForRow(linha);
            if (nomeDo(caminho.getLastPathComponent()).equals(nome)) {
                return caminho;
            }
        }
        throw new IllegalArgumentException(nome);
    }

    private List<String> linhasVisiveis() {
        JTree arvore = arvore();
        return IntStream.range(0, arvore.getRowCount())
                .mapToObj(linha -> nomeDo(arvore.getPathForRow(linha).getLastPathComponent())).toList();
    }

    /** Os textos que o renderer da árvore pinta na linha do nó. */
    private List<String> textosDaLinha(String nome) {
        JTree arvore = arvore();
        TreePath caminho = caminho(nome);
        Component celula = arvore.getCellRenderer().getTreeCellRendererComponent(arvore,
                caminho.getLastPathComponent(), false, false, false, arvore.getRowForPath(caminho), false);
        return componentes((Container) celula, JLabel.class).stream().map(JLabel::getText).toList();
    }

    private JLabel rotuloEspaco() {
        return componentes(painel, JLabel.class).stream()
                .filter(l -> l.getText() != null && l.getText().endsWith(" livres")).findFirst().orElseThrow();
    }

    private JTree arvore() {
        return componentes(painel, JTree.class).get(0);
    }

    private NoArquivo raiz() {
        return (NoArquivo) ((DefaultMutableTreeNode) arvore().getModel().getRoot()).getUserObject();
    }

    private NoArquivo no(String nome) {
        return procurar(raiz(), nome);
    }

    private static NoArquivo procurar(NoArquivo no, String nome) {
        if (nome.equals(no.getNome())) {
            return no;
        }
        return no.getFilhos().stream().map(filho -> procurar(filho, nome)).filter(Objects::nonNull)
                .findFirst().orElse(null);
    }

    private List<StatusSincronizacao> status(String... nomes) throws Exception {
        return naEdt(() -> Stream.of(nomes).map(nome -> no(nome).getStatus()).toList());
    }

    private static String nomeDo(Object noSwing) {
        return ((NoArquivo) ((DefaultMutableTreeNode) noSwing).getUserObject()).getNome();
    }

    private static List<String> parciais(Path pasta) throws IOException {
        try (Stream<Path> arquivos = Files.list(pasta)) {
            return arquivos.map(p -> p.getFileName().toString()).filter(n -> n.contains(".parcial")).toList();
        }
    }

    private static byte[] aleatorios(int tamanho) {
        byte[] bytes = new byte[tamanho];
        new Random(tamanho).nextBytes(bytes);
        return bytes;
    }
}
