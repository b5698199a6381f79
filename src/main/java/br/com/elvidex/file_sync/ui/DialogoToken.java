package br.com.elvidex.file_sync.ui;

import br.com.elvidex.file_sync.marca.Marca;
import br.com.elvidex.file_sync.servidor.StatusServidor;
import br.com.elvidex.file_sync.token.TokenAcesso;
import br.com.elvidex.file_sync.ui.componentes.BarraProgressoFina;
import br.com.elvidex.file_sync.ui.componentes.CartaoDestaque;
import br.com.elvidex.file_sync.ui.componentes.EstiloBotoes;
import br.com.elvidex.file_sync.ui.componentes.FabricaIcones;
import br.com.elvidex.file_sync.ui.componentes.Masthead;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Diálogo modal que aparece ao iniciar o sistema para receber o token de acesso
 * diretamente na interface. Exibe o nome do cliente e o endereço do servidor em
 * linguagem clara, e sinaliza por cores o resultado do teste de conexão com o
 * servidor. Enquanto valida, desabilita os controles e exibe a barra de
 * progresso fina.
 */
public final class DialogoToken {

    private static final int LINHAS_CAMPO = 5;

    /** Largura mínima do diálogo. */
    private static final int LARGURA_MINIMA = 720;

    /** Espera após a última mudança de endereço antes de testar a conexão. */
    private static final int ESPERA_TESTE_MS = 500;

    @FunctionalInterface
    public interface Validador {
        /**
         * Valida o token em segundo plano. Invoca {@code aoSucesso} quando bem-sucedido
         * ou {@code aoFalhar} com a mensagem de erro.
         */
        void validar(String jwt, Runnable aoSucesso, Consumer<String> aoFalhar);
    }

    @FunctionalInterface
    public interface Verificador {
        /** Testa a conexão com o servidor do token e entrega o status obtido. */
        void verificar(String jwt, Consumer<StatusServidor> aoVerificar);
    }

    private DialogoToken() {
    }

    /**
     * Exibe o diálogo (bloqueando até a resposta) e entrega o token digitado ao
     * {@code validador}. O diálogo permanece aberto enquanto a validação roda em
     * segundo plano; só fecha em caso de sucesso ou cancelamento. Executa na EDT.
     */
    public static void solicitar(
            Frame owner,
            String tokenAtual,
            Marca marca,
            Validador validador,
            Verificador verificador,
            Runnable aoCancelar) {

        JDialog dialogo = new JDialog(owner, "Token de acesso", true);
        dialogo.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialogo.setResizable(false);

        JTextArea campoToken = new JTextArea(LINHAS_CAMPO, 30);
        if (tokenAtual != null) {
            campoToken.setText(tokenAtual);
        }
        campoToken.setLineWrap(true);
        campoToken.setWrapStyleWord(false);
        campoToken.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        campoToken.setMargin(new Insets(6, 8, 6, 8));
        campoToken.setCaretPosition(0);

        JScrollPane rolagemToken = new JScrollPane(campoToken,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        rolagemToken.putClientProperty("JComponent.roundRect", true);

        JLabel resumo = new JLabel(" ");
        resumo.setIconTextGap(6);
        resumo.setFont(resumo.getFont().deriveFont(11.5f));

        // Teste de conexão com o servidor (não-bloqueante), disparado após uma pausa na
        // digitação, sem travar a UI.
        JLabel statusConexao = new JLabel(" ");
        statusConexao.setIconTextGap(6);
        statusConexao.setFont(statusConexao.getFont().deriveFont(11.5f));
        JLabel aviso = new JLabel(" ");
        aviso.setIconTextGap(8);
        aviso.setFont(aviso.getFont().deriveFont(Font.BOLD, 12f));
        aviso.setForeground(FabricaIcones.COR_PROGRESSO_VERMELHO);

        BarraProgressoFina barraProgresso = new BarraProgressoFina();

        JButton salvar = new JButton("Entrar");
        JButton cancelar = new JButton("Cancelar");
        EstiloBotoes.aplicarBadge(salvar, FabricaIcones::badgeIniciar, FabricaIcones.COR_PROGRESSO_VERDE);
        EstiloBotoes.aplicarBadge(cancelar, FabricaIcones::badgeCancelar, FabricaIcones.COR_PROGRESSO_VERMELHO);

        // One-element array so the lambdas below can update it; it keeps the last server URL
        // scheduled for testing.
        String[] ultimoEnderecoTestado = {null};
        Timer agendadorTeste = new Timer(ESPERA_TESTE_MS, null);
        // Single shot: restart() during typing pushes the test back, giving a debounce of
        // ESPERA_TESTE_MS after the last change.
        agendadorTeste.setRepeats(false);
        agendadorTeste.addActionListener(e -> {
            // The text is parsed again when the timer fires, so the test uses the current token,
            // not the one that scheduled it.
            TokenAcesso token = TokenAcesso.analisar(limpar(campoToken.getText())).orElse(null);
            if (token == null) {
                return; // sem token válido, nada a verificar (o handler de texto trata a limpeza)
            }
            exibirStatus(statusConexao, FabricaIcones.COR_PROGRESSO_AMARELO, "Testando conexão com o servidor...");
            // The status callback is expected on the EDT, since it updates a Swing label.
            verificador.verificar(token.jwt(), status -> {
                // A result for an address that has since changed or been cleared is stale.
                if (token.url().equals(ultimoEnderecoTestado[0])) {
                    aplicarStatus(statusConexao, status);
                }
            });
        });

        Runnable aoMudarTexto = () -> {
            atualizarResumo(campoToken, resumo);
            // Só testa a conexão de novo quando muda o endereço do servidor
            TokenAcesso token = TokenAcesso.analisar(limpar(campoToken.getText())).orElse(null);
            String endereco = token == null ? null : token.url();
            if (endereco != null && !endereco.isBlank()) {
                // The same URL again (for example, editing only other claims) does not trigger
                // another connection test.
                if (endereco.equals(ultimoEnderecoTestado[0])) {
                    return;
                }
                ultimoEnderecoTestado[0] = endereco;
                agendadorTeste.restart();
            } else {
                // Sem endereço analisável: qualquer status anterior já não se aplica e não há o
                // que testar — também desarma um teste ainda pendente da digitação anterior
                agendadorTeste.stop();
                ultimoEnderecoTestado[0] = null;
                limparStatus(statusConexao);
            }
        };
        // Run once with the initial token so the summary and connection test appear without
        // waiting for an edit.
        aoMudarTexto.run();
        campoToken.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) { aoMudarTexto.run(); }
            @Override
            public void removeUpdate(DocumentEvent e) { aoMudarTexto.run(); }
            @Override
            public void changedUpdate(DocumentEvent e) { aoMudarTexto.run(); }
        });

        // Barra de progresso + desabilitação de controles antes da chamada assíncrona
        Runnable iniciarCarregamento = () -> {
            // O teste agendado é desnecessário durante o carregamento
            agendadorTeste.stop();
            campoToken.setEnabled(false);
            salvar.setEnabled(false);
            cancelar.setEnabled(false);
            salvar.setText("Entrando...");
            aviso.setIcon(null);
            aviso.setText(" ");
            barraProgresso.iniciar();
        };

        Consumer<String> falharCarregamento = mensagem -> {
            campoToken.setEnabled(true);
            salvar.setEnabled(true);
            cancelar.setEnabled(true);
            salvar.setText("Entrar");
            barraProgresso.parar();
            aviso.setIcon(FabricaIcones.aviso());
            aviso.setText(mensagem);
        };

        salvar.addActionListener(e -> {
            String token = limpar(campoToken.getText());
            // Checked before disabling controls, so an invalid token leaves the dialog editable
            // and shows the warning.
            if (TokenAcesso.analisar(token).isEmpty()) {
                aviso.setIcon(FabricaIcones.aviso());
                aviso.setText("Token inválido — cole o token exatamente como recebido.");
                return;
            }
            iniciarCarregamento.run();
            // On success the dialog is disposed, which ends the modal setVisible call in
            // solicitar.
            validador.validar(token, dialogo::dispose, falharCarregamento);
        });

        cancelar.addActionListener(e -> {
            agendadorTeste.stop();
            dialogo.dispose();
            // Dispose first, so the cancel action runs with the dialog already closed.
            aoCancelar.run();
        });

        // Enter submits instead of inserting a newline; the token cannot contain line breaks.
        campoToken.getInputMap(JComponent.WHEN_FOCUSED)
                .put(KeyStroke.getKeyStroke("ENTER"), "confirmarToken");
        campoToken.getActionMap().put("confirmarToken", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                salvar.doClick();
            }
        });
        // Tab passa o foco adiante, não insere tabulação no token
        campoToken.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, null);
        // Null falls back to the default traversal keys, so Tab and Shift+Tab move focus instead
        // of inserting a tab.
        campoToken.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, null);

        // Barra de progresso acima do cabeçalho
        JPanel topo = new JPanel(new BorderLayout());
        topo.add(barraProgresso, BorderLayout.NORTH);
        topo.add(criarMasthead(marca), BorderLayout.CENTER);
        dialogo.setLayout(new BorderLayout());
        dialogo.add(topo, BorderLayout.NORTH);
        dialogo.add(criarConteudo(rolagemToken, resumo, statusConexao, aviso), BorderLayout.CENTER);
        dialogo.add(criarBarraBotoes(cancelar, salvar), BorderLayout.SOUTH);

        dialogo.pack();
        // Only the width is raised; the packed height is kept as the minimum.
        dialogo.setMinimumSize(new Dimension(LARGURA_MINIMA, dialogo.getHeight()));
        dialogo.setLocationRelativeTo(owner);
        dialogo.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                // Traz o diálogo para a frente das demais janelas ao abrir
                dialogo.setAlwaysOnTop(true);
                dialogo.toFront();
                dialogo.requestFocus();
                dialogo.setAlwaysOnTop(false);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window is the same as "Cancelar", and does nothing while it is
                // disabled during validation.
                cancelar.doClick();
            }
        });
        // Modal, so this call blocks until the dialog is disposed by success or cancellation.
        dialogo.setVisible(true);
    }

    private static String limpar(String bruto) {
        // Strips every whitespace character, including the line breaks that wrapping or pasting
        // can introduce, before parsing.
        return bruto == null ? "" : bruto.replaceAll("\\s+", "");
    }

    /** Mostra em verde o cliente e o servidor do JWT digitado. */
    private static void atualizarResumo(JTextArea campoToken, JLabel resumo) {
        TokenAcesso.analisar(limpar(campoToken.getText())).ifPresentOrElse(token -> {
            resumo.setIcon(FabricaIcones.circulo(FabricaIcones.COR_PROGRESSO_VERDE, 9));
            resumo.setText(token.cliente() + " — " + token.url());
            resumo.setForeground(FabricaIcones.COR_PROGRESSO_VERDE.darker());
        }, () -> {
            resumo.setIcon(null);
            resumo.setText(" ");
        });
    }

    /**
     * Aplica o resultado do teste de conexão: verde quando o servidor está online,
     * vermelho quando inacessível ou não confiável, amarelo quando não há endereço.
     */
    private static void aplicarStatus(JLabel statusConexao, StatusServidor status) {
        // The switch covers every situation value, so adding a new one must add a color here.
        Color cor = switch (status.situacao()) {
            case ONLINE -> FabricaIcones.COR_PROGRESSO_VERDE;
            case INACESSIVEL, NAO_CONFIAVEL -> FabricaIcones.COR_PROGRESSO_VERMELHO;
            case SEM_ENDERECO -> FabricaIcones.COR_PROGRESSO_AMARELO;
        };
        exibirStatus(statusConexao, cor, status.detalhe());
    }

    private static void exibirStatus(JLabel statusConexao, Color cor, String texto) {
        statusConexao.setIcon(FabricaIcones.circulo(cor, 9));
        statusConexao.setText(texto);
        statusConexao.setForeground(cor.darker());
    }

    private static void limparStatus(JLabel statusConexao) {
        statusConexao.setIcon(null);
        statusConexao.setText(" ");
    }

    /** Cabeçalho do diálogo com a marca e o aviso de autenticação necessária. */
    private static JPanel criarMasthead(Marca marca) {
        JLabel status = new JLabel("Autenticação necessária",
                FabricaIcones.circulo(FabricaIcones.COR_PROGRESSO_AMARELO, 9), SwingConstants.RIGHT);
        status.setIconTextGap(6);
        status.setForeground(marca.corTexto());
        status.setHorizontalAlignment(SwingConstants.RIGHT);
        return Masthead.criar(status, marca);
    }

    /** Cartão de destaque estrutural agrupando o token sem poluir o fundo neutro do resto do diálogo. */
    private static JPanel criarConteudo(JScrollPane rolagemToken, JLabel resumo, JLabel statusConexao, JLabel aviso) {
        JLabel titulo = new JLabel("TOKEN DE ACESSO", FabricaIcones.chave(), SwingConstants.LEFT);
        titulo.setIconTextGap(6);
        titulo.setFont(titulo.getFont().deriveFont(Font.BOLD, 10.5f));
        titulo.setForeground(FabricaIcones.COR_BADGE_ESTRUTURAL);
        titulo.setOpaque(false);

        JLabel instrucao = new JLabel("Cole o token recebido para acessar os arquivos do servidor.");
        instrucao.setFont(instrucao.getFont().deriveFont(12f));
        Color corSecundaria = UIManager.getColor("Label.disabledForeground");
        instrucao.setForeground(corSecundaria != null ? corSecundaria : Color.GRAY);
        instrucao.setOpaque(false);

        // Linha de status: validação ao lado do resumo, checagem do servidor abaixo
        JPanel linhaInfo = new JPanel(new BorderLayout(8, 0));
        linhaInfo.setOpaque(false);
        linhaInfo.add(resumo, BorderLayout.WEST);
        linhaInfo.add(aviso, BorderLayout.EAST);

        // O BoxLayout estica os itens até a largura do bloco: sem travar a altura, a área do token
        // esticaria também pra baixo e mandaria os status pra meia janela — altura preferida, sempre
        rolagemToken.setMaximumSize(
                new Dimension(Integer.MAX_VALUE, rolagemToken.getPreferredSize().height));

        JPanel conteudo = new JPanel();
        conteudo.setOpaque(false);
        conteudo.setLayout(new BoxLayout(conteudo, BoxLayout.Y_AXIS));
        // O BoxLayout alinha em X: sem isso o JPanel centraliza cada item na largura do bloco
        titulo.setAlignmentX(Component.LEFT_ALIGNMENT);
        instrucao.setAlignmentX(Component.LEFT_ALIGNMENT);
        rolagemToken.setAlignmentX(Component.LEFT_ALIGNMENT);
        linhaInfo.setAlignmentX(Component.LEFT_ALIGNMENT);
        conteudo.add(titulo);
        conteudo.add(Box.createVerticalStrut(4));
        conteudo.add(instrucao);
        conteudo.add(Box.createVerticalStrut(10));
        statusConexao.setAlignmentX(Component.LEFT_ALIGNMENT);
        conteudo.add(rolagemToken);
        conteudo.add(Box.createVerticalStrut(6));
        conteudo.add(linhaInfo);
        conteudo.add(Box.createVerticalStrut(2));
        conteudo.add(statusConexao);

        JPanel cartao = new CartaoDestaque(FabricaIcones.COR_BADGE_ESTRUTURAL);
        cartao.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 12));
        cartao.add(conteudo, BorderLayout.CENTER);

        JPanel painel = new JPanel(new BorderLayout());
        painel.setBorder(BorderFactory.createEmptyBorder(14, 14, 6, 14));
        painel.add(cartao, BorderLayout.CENTER);
        return painel;
    }

    private static JPanel criarBarraBotoes(JButton cancelar, JButton salvar) {
        JPanel botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        botoes.setBorder(BorderFactory.createEmptyBorder(0, 14, 12, 14));
        botoes.add(cancelar);
        botoes.add(salvar);
        return botoes;
    }

}
