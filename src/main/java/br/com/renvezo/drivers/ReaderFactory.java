/*
 * Hands out one process-wide RFCReader, built from the requested reader type and the identifier
 * stored in AppPrefererences. Type and identifier together form a cache key. A matching key
 * returns the cached reader, while a new key disconnects the old reader before building a
 * replacement. The factory never connects the reader itself; the adapters shown connect on first
 * use.
 */
package br.com.renvezo.drivers;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.drivers.adapters.ChafonReaderAdapter;
import br.com.renvezo.drivers.adapters.MinipadReaderAdapter;
import br.com.jalrizo.rfid.middleware.impinj.NullReader;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReaderFactory {
    private static final Logger log = LoggerFactory.getLogger(ReaderFactory.class);
    /**
     * The current reader and the key it was built for; both are read and written only inside the
     * synchronized getReader.
     */
    private static RFCReader leitor;
    private static String chave;

    // Reaproveita a mesma instância enquanto a configuração do leitor não mudar.
    // Reconfigurar o identificador/tipo descarta a conexão anterior, garantindo
    // que a próxima leitura use a porta/hardware atual.
    public static synchronized RFCReader getReader(String readerType) throws ReaderFactoryException {
        String identifier = AppPrefererences.getReaderIdentifier();
        // Example: type MINIPAD with identifier COM3 gives the key MINIPAD|COM3; a null identifier
        // is concatenated as the text null.
        String chaveNova = readerType + "|" + identifier;

        if (Objects.nonNull(leitor) && chaveNova.equals(chave)) {
            return leitor;
        }

        if (Objects.nonNull(leitor)) {
            log.info("Configuração do leitor mudou ({} -> {}), descartando o anterior", chave, chaveNova);
            leitor.disconnect();
        }

        leitor = cria(readerType, identifier);
        chave = chaveNova;
        log.info("Leitor {} criado para '{}'", leitor.getClass().getSimpleName(), identifier);
        return leitor;
    }

    /**
     * CHAFON is tested before the empty-identifier check, so a Chafon adapter is built even with
     * no identifier. Any other type, known or not, gets a NullReader when the identifier is null
     * or empty, so only an unknown type with an identifier reaches the exception.
     */
    private static RFCReader cria(String readerType, String identifier) throws ReaderFactoryException {
        if ("CHAFON".equals(readerType)) {
            return new ChafonReaderAdapter(identifier);
        }

        if (Objects.isNull(identifier) || identifier.isEmpty()) {
            return new NullReader();
        }

        if ("MINIPAD".equals(readerType)) {
            return new MinipadReaderAdapter(identifier);
        }

        throw new ReaderFactoryException("Reader informado não existe!");
    }
}
