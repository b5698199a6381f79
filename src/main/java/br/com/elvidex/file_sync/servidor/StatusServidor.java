package br.com.elvidex.file_sync.servidor;

/**
 * Estado da conexão com o servidor, pronto para apresentar ao cliente.
 * <p>
 * Os estados distinguem as falhas a partir do teste TCP e do handshake TLS; só um
 * handshake concluído prova que o servidor esperado foi encontrado.
 */
public record StatusServidor(Situacao situacao, String detalhe) {

    /**
     * The state depends on which stage failed. A failure before TCP gives INACESSIVEL, a failure
     * after TCP but in TLS gives NAO_CONFIAVEL, and SEM_ENDERECO is reported before any network
     * attempt.
     */
    public enum Situacao {
        /** Handshake concluído com o servidor pinado. */
        ONLINE,
        /** Nada respondeu no endereço: host ausente, desligado, porta fechada ou sem resposta. */
        INACESSIVEL,
        /**
         * Algo respondeu, mas o handshake TLS falhou — por exemplo, a cadeia não confere
         * com o certificado pinado.
         */
        NAO_CONFIAVEL,
        /** Sem endereço do servidor: token inválido ou sem URL. Prova nada sobre o servidor. */
        SEM_ENDERECO;

        /**
         * Only ONLINE counts as reachable. NAO_CONFIAVEL answered on the network but must not be
         * used.
         */
        public boolean online() {
            return this == ONLINE;
        }
    }

    public static StatusServidor online(String endereco) {
        return new StatusServidor(Situacao.ONLINE, "Servidor online — " + endereco);
    }

    public static StatusServidor inacessivel(String motivo) {
        return new StatusServidor(Situacao.INACESSIVEL, "Servidor inacessível — " + motivo);
    }

    public static StatusServidor naoConfiavel(String motivo) {
        return new StatusServidor(Situacao.NAO_CONFIAVEL, "Servidor não reconhecido — " + motivo);
    }

    /**
     * The text is the same as the DriveApiException message in endpoint(), so the user sees the
     * same instruction either way.
     */
    public static StatusServidor semEndereco() {
        return new StatusServidor(Situacao.SEM_ENDERECO,
                "O token não informa o endereço do servidor — peça um token novo.");
    }

    public boolean online() {
        return situacao.online();
    }
}
