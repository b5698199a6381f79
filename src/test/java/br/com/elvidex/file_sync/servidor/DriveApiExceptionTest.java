/*
 * Pins down which DriveApiException cases count as transient.
 */
package br.com.elvidex.file_sync.servidor;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class DriveApiExceptionTest {

    @Test
    void soLimiteDeTaxaErroDoServidorEFalhaDeConexaoSaoTransitorios() {
        // 429 and 500 are transient, while 499 and 401 are not. With a status, only 429 and codes
        // from 500 up qualify.
        assertThat(new DriveApiException("x", 429).isTransitoria()).isTrue();
        assertThat(new DriveApiException("x", 500).isTransitoria()).isTrue();
        assertThat(new DriveApiException("x", 499).isTransitoria()).isFalse();
        assertThat(new DriveApiException("x", 401).isTransitoria()).isFalse();
        // Without a status, only an IOException cause makes the error transient. Any other cause,
        // or no cause at all, does not.
        assertThat(new DriveApiException("x", new IOException("reset")).isTransitoria()).isTrue();
        assertThat(new DriveApiException("x", new IllegalStateException()).isTransitoria()).isFalse();
        assertThat(new DriveApiException("x").isTransitoria()).isFalse();
    }
}
