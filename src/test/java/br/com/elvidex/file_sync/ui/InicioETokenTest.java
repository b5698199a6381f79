/*
 * Boots the whole Spring application through its main method and drives its Swing screens. The
 * application starts with a token, a destination folder and a brand already saved, as a previous
 * run would have left them. The tests run in @Order and share a single context, so each test
 * starts from the screen the previous one left: the startup dialog, then the main window, then the
 * menu. EncerradorAplicacao is a mock, so closing or cancelling never ends the test JVM.
 */
package br.com.elvidex.file_sync.ui;

import static br.com.elvidex.file_sync.Telas.ESPERA;
import static br.com.elvidex.file_sync.Telas.botao;
import static br.com.elvidex.file_sync.Telas.clicar;
import static br.com.elvidex.file_sync.Telas.componentes;
import static br.com.elvidex.file_sync.Telas.dialogo;
import static br.com.elvidex.file_sync.Telas.entrarCom;
import static br.com.elvidex.file_sync.Telas.naEdt;
import static br.com.elvidex.file_sync.Telas.rotuloQueComeca;
import static br.com.elvidex.file_sync.Telas.textos;
import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import br.com.elvidex.file_sync.EncerradorAplicacao;
import br.com.elvidex.file_sync.ServidorTlsDesconhecido;
import br.com.elvidex.file_sync.StandInDrive;
import br.com.elvidex.file_sync.Tokens;
import br.com.elvidex.file_sync.marca.ArmazenamentoMarca;
import br.com.elvidex.file_sync.marca.Marca;
import br.com.elvidex.file_sync.modelo.NoArquivo;
import br.com.elvidex.file_sync.token.ArmazenamentoDestino;
import br.com.elvidex.file_sync.token.ArmazenamentoToken;
import br.com.elvidex.file_sync.token.TokenAcesso;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/** Início do programa, diálogo do token, Entrar e "Trocar token...", com a marca e o token salvos antes. */
@SpringBootTest(useMainMethod = SpringBootTest.UseMainMethod.ALWAYS)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InicioETokenTest {

    /**
     * Deliberately different from the server's #D0C2FF. This shows whether a screen uses the saved
     * brand or the brand that came with the delivery.
     */
    private static final Color COR_SALVA = new Color(0x12, 0x34, 0x56);

    @TempDir
    static Path temporaria;

    static StandInDrive servidor;
    static String tokenAnterior;
    static Path destino;

    /**
     * Replaces the real EncerradorAplicacao. The fourth test checks that cancelling from the menu
     * never calls encerrar.
     */
    @MockitoBean
    EncerradorAplicacao encerrador;

    @Autowired
    JanelaPrincipal janela;

    @BeforeAll
    static void prepararExecucaoAnterior() throws Exception {
        Path entrega = Files.createDirectories(temporaria.resolve("entrega/fotos"));
        Files.write(entrega.resolve("praia.jpg"), new byte[3000]);
        Files.write(entrega.resolveSibling("contrato.pdf"), new byte[1500]);
        // Each pair overrides the server's entrega.properties, so the client, contacts, expiry and
        // brand below come from the server.
        servidor = StandInDrive.iniciar(entrega.getParent(), "cliente=Maria Souza", "whatsapp=5511987654321",
                "email=maria@cliente.com.br", "expiraEm=2031-05-20T12:00:00Z", "marca.corFundo=#D0C2FF",
                "marca.email=suporte@fornecedor.com.br", "marca.telefone=(11) 4000-1234");

        // What a previous run left: its token, a folder saved for this server's token, its brand.
        tokenAnterior = Tokens.comUrl(TokenAcesso.analisar(servidor.token()).orElseThrow().url(), "Anterior");
        // This token carries the server's address but a different sub. The dialog must show it at
        // startup, and a refused login must leave it saved.
        new ArmazenamentoToken().salvarToken(tokenAnterior);
        destino = Files.createDirectories(temporaria.resolve("destino"));
        // The folder is saved under the server's real token. It is expected back in the main
        // window once that token logs in.
        new ArmazenamentoDestino().salvarDestino(servidor.token(), destino);
        BufferedImage logo = new BufferedImage(30, 15, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(logo, "png", png);
        // A 30x15 PNG, so the scaled size can be checked.
        new ArmazenamentoMarca().salvar(new Marca(png.toByteArray(), COR_SALVA, "antes@fornecedor.com.br", "1111-2222"));
    }

    @AfterAll
    static void encerrarServidor() {
        servidor.close();
    }

    @Test
    @Order(1)
    void inicioMostraMarcaETokenSalvos() throws Exception {
        // Waits for the dialog the application opens at startup.
        JDialog dialogo = dialogo("Token de acesso");

        assertThat(naEdt(() -> componentes(dialogo, JTextArea.class).get(0).getText())).isEqualTo(tokenAnterior);
        // The masthead logo is found by its 40-pixel icon height.
        JLabel logo = naEdt(() -> componentes(dialogo, JLabel.class).stream()
                .filter(l -> l.getIcon() != null && l.getIcon().getIconHeight() == 40).findFirst().orElseThrow());
        // 30x15 scaled to the masthead's 40px height.
        assertThat(logo.getIcon().getIconWidth()).isEqualTo(80);
        // The masthead behind the logo uses the saved colour before any login.
        assertThat(logo.getParent().getBackground()).isEqualTo(COR_SALVA);
        // The main window already carries the saved contact line, with its "Suporte: " prefix,
        // even before it is shown.
        assertThat(textos(janela)).contains("Suporte: antes@fornecedor.com.br  •  1111-2222");
    }

    @Test
    @Order(2)
    void dialogoConfereTokenEConexao() throws Exception {
        JDialog dialogo = dialogo("Token de acesso");
        JTextArea campo = naEdt(() -> componentes(dialogo, JTextArea.class).get(0));
        int portaFechada;
        try (ServerSocket livre = new ServerSocket(0)) {
            portaFechada = livre.getLocalPort();
        }

        // A token whose url points at a freed port.
        naEdt(() -> campo.setText(Tokens.comUrl("https://localhost:" + portaFechada, "Outro")));
        JLabel resumo = rotuloQueComeca(dialogo, "Outro — ");
        // The "sub — url" summary is read right after setText, without await, so the test expects
        // it immediately. Its colour is the darker shade of 0x43A047.
        assertThat(resumo.getText()).isEqualTo("Outro — https://localhost:" + portaFechada);
        assertThat(resumo.getForeground()).isEqualTo(new Color(0x43A047).darker());
        // The connection status arrives asynchronously, so it is awaited.
        await().atMost(ESPERA).until(() -> rotuloQueComeca(dialogo, "Servidor inacessível — ") != null);

        try (ServidorTlsDesconhecido outro = new ServidorTlsDesconhecido()) {
            naEdt(() -> campo.setText(Tokens.comUrl(outro.url(), "Outro")));
            // A TLS server with another certificate gives "não reconhecido" rather than
            // "inacessível".
            await().atMost(ESPERA).until(() -> rotuloQueComeca(dialogo, "Servidor não reconhecido — ") != null);
        }

        naEdt(() -> campo.setText(servidor.token()));
        // Online shows host and port after "localhost:".
        await().atMost(ESPERA).until(() -> rotuloQueComeca(dialogo, "Servidor online — localhost:") != null);

        naEdt(() -> campo.setText(Tokens.comUrl(null, "Sem Endereco")));
        // A token with no url claim gets no status line starting with "Servidor".
        assertThat(rotuloQueComeca(dialogo, "Servidor")).isNull();

        naEdt(() -> campo.setText("abc.def"));
        clicar(botao(dialogo, "Entrar"));
        // "abc.def" has only two segments, so Entrar reports the token as invalid.
        await().atMost(ESPERA).until(() -> rotuloQueComeca(dialogo, "Token inválido — ") != null);
        // After the error the field is usable again and the dialog stays open for another try.
        assertThat(campo.isEnabled()).isTrue();
        assertThat(dialogo.isShowing()).isTrue();
    }

    @Test
    @Order(3)
    void entrarListaAEntregaEAbreAJanela() throws Exception {
        JDialog dialogo = entrarCom(Tokens.recusado(servidor.token()));
        // The refused token gets the listing's 401 message in the dialog.
        await().atMost(ESPERA).until(() -> rotuloQueComeca(dialogo, "Arquivos indisponíveis para este token (HTTP 401).") != null);
        assertThat(dialogo.isShowing()).isTrue();
        // The saved token is still the previous one, so a token that the server refuses is not
        // stored.
        assertThat(new ArmazenamentoToken().obterToken()).contains(tokenAnterior);

        // entrarCom finds the same open dialog by its title.
        entrarCom(servidor.token());
        await().atMost(ESPERA).until(() -> janela.isShowing() && !dialogo.isShowing());

        // The successful login replaces the saved token.
        assertThat(new ArmazenamentoToken().obterToken()).contains(servidor.token());
        JLabel conectado = rotuloQueComeca(janela, "Servidor conectado");
        // The banner now takes the delivery's brand colour instead of COR_SALVA.
        assertThat(conectado.getParent().getParent().getBackground()).isEqualTo(new Color(0xD0C2FF));
        // The WhatsApp number 5511987654321 appears as "+55 (11) 98765-4321", and the expiry
        // 2031-05-20T12:00:00Z as 20/05/2031.
        assertThat(String.join("\n", textos(janela)))
                .contains("Suporte: suporte@fornecedor.com.br  •  (11) 4000-1234", "Maria Souza",
                        "+55 (11) 98765-4321", "maria@cliente.com.br", "Data limite para download: 20/05/2031");
        // The root lists contrato.pdf before fotos.
        assertThat(nomesNaRaiz()).containsExactly("contrato.pdf", "fotos");
        // The folder saved for this token comes back, with its free space.
        assertThat(textos(janela)).contains(destino.toFile().getAbsolutePath());
        // The free-space text is filled in later, so the test polls until it appears.
        await().atMost(ESPERA).until(() -> textos(janela).stream().anyMatch(t -> t.endsWith(" livres")));
    }

    @Test
    @Order(4)
    void trocarTokenPeloMenu() throws Exception {
        // The first item of the first menu.
        JMenuItem trocar = janela.getJMenuBar().getMenu(0).getItem(0);
        assertThat(trocar.getText()).isEqualTo("Trocar token...");

        // Cancelling from the menu only closes the dialog. The window stays open and encerrar is
        // never called.
        clicar(trocar);
        JDialog dialogo = dialogo("Token de acesso");
        clicar(botao(dialogo, "Cancelar"));
        await().atMost(ESPERA).until(() -> !dialogo.isShowing());
        assertThat(janela.isShowing()).isTrue();
        verify(encerrador, never()).encerrar();

        // This file is added on the server after the first listing, so it appears only after
        // logging in again.
        Files.write(servidor.pasta().resolve("novo.txt"), new byte[10]);
        clicar(trocar);
        JDialog outro = dialogo("Token de acesso");
        // The reopened dialog is pre-filled with the token that is currently saved.
        assertThat(naEdt(() -> componentes(outro, JTextArea.class).get(0).getText())).isEqualTo(servidor.token());
        clicar(botao(outro, "Entrar"));
        // Entering again reloads the tree from a fresh listing.
        await().atMost(ESPERA).until(() -> nomesNaRaiz().contains("novo.txt"));
    }

    /**
     * Reads the direct children of the tree's root on the event thread. Each node holds a
     * NoArquivo as its user object.
     */
    private List<String> nomesNaRaiz() throws Exception {
        JTree arvore = componentes(janela, JTree.class).get(0);
        return naEdt(() -> Collections.list(((DefaultMutableTreeNode) arvore.getModel().getRoot()).children()).stream()
                .map(no -> ((NoArquivo) ((DefaultMutableTreeNode) no).getUserObject()).getNome()).toList());
    }
}
