/*
 * Adapts an RS500Reader to RFCReader for a Minipad reader on the port named by the identifier.
 * Each instance owns its own handle. Connect always closes the previous handle and opens a new
 * one, then applies the configured power and enables FastID so that tag reports carry the TID.
 * Inventory and write connect lazily through ensureConnected and drop the connection through
 * descartaConexao on any failure; their public wrappers retry each once, and the retry reconnects
 * first. Tags come back with hyphen-grouped EPC and TID, and the reader's error code becomes the
 * result code.
 */
package br.com.renvezo.drivers.adapters;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.drivers.RFCReader;
import br.com.renvezo.drivers.ReaderEventListener;
import br.com.jalrizo.rfid.middleware.impinj.ReaderResult;
import br.com.jalrizo.rfid.middleware.impinj.Tag;
import br.com.jalrizo.rfid.model.InventoryResult;
import br.com.jalrizo.rfid.model.TagData;
import br.com.jalrizo.rfid.reader.RS500Reader;
import br.com.jalrizo.rfid.reader.ReaderException;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adaptador para leitores Minipad via JNA.
 */
public class MinipadReaderAdapter implements RFCReader {

    private static final Logger log = LoggerFactory.getLogger(MinipadReaderAdapter.class);

    private final String readerIdentifier;

    /**
     * Null whenever no handle is open. Connected turns true only after a connect that opened the
     * port, and disconnect resets both.
     */
    private RS500Reader reader;
    private boolean connected = false;

    public MinipadReaderAdapter(String readerIdentifier) {
        this.readerIdentifier = readerIdentifier;
    }

    /**
     * Starting with disconnect makes connect callable at any time, though it drops a working
     * connection. If opening fails, the handle is closed, connected stays false and the
     * ReaderException reaches the caller. Failures to set power or FastID are only logged and
     * still count as connected.
     */
    @Override
    public boolean connect() throws Exception {
        disconnect();

        log.info("Connecting to reader on port: {}", readerIdentifier);
        // Recria o handle a cada conexão.
        reader = new RS500Reader();
        try {
            reader.connect(readerIdentifier);
        } catch (ReaderException e) {
            log.error("Falha ao conectar ao leitor: {}", e.getMessage());
            // Descarta o handle que ficou aberto após a falha; na próxima
            // operação connect() cria um novo.
            reader.close();
            reader = null;
            throw e;
        }

        // Aplica a potência configurada assim que conecta
        try {
            // Passed straight through in cdBm, unlike the Chafon adapter, which converts to dBm.
            reader.setTxPower(AppPrefererences.getTxPower());
            log.info("Connected. TxPower: {} cdBm", reader.getTxPower());
        } catch (ReaderException e) {
            log.warn("Não foi possível configurar potência: {}", e.getMessage());
        }

        // Liga o FastID para o relatório de tag incluir o TID.
        try {
            reader.setFastIdEnabled(true);
            log.info("FastID habilitado (TID no relatório de tag)");
        } catch (ReaderException e) {
            log.warn("Não foi possível habilitar FastID: {}", e.getMessage());
        }

        connected = true;
        return true;
    }

    /**
     * Clears connected first and sets reader to null last, so the adapter ends up disconnected
     * even if both calls below throw. Always returns 0.
     */
    @Override
    public int disconnect() {
        connected = false;
        if (reader != null) {
            log.info("Disconnecting reader");
            try {
                reader.disconnect();
            } catch (Exception e) {
                log.warn("Erro ao desconectar: {}", e.getMessage());
            }
            // Garante que o handle/porta do SO seja liberado mesmo se disconnect()
            // acima tiver lançado exceção.
            try {
                reader.close();
            } catch (Exception e) {
                log.warn("Erro ao fechar handle: {}", e.getMessage());
            }
            reader = null;
        }
        return 0;
    }

    /**
     * A non-zero code, including -1 from an exception, triggers exactly one more try. Inventario
     * has already dropped the connection by then, so the second try reconnects, and its result is
     * returned as is.
     */
    @Override
    public ReaderResult performInventory() {
        ReaderResult result = inventario();
        if (result.getCodigo() != 0) {
            log.warn("Inventário falhou (codigo={}); repetindo com a porta reaberta", result.getCodigo());
            result = inventario();
        }
        return result;
    }

    private ReaderResult inventario() {
        log.info(">>> performInventory");

        try {
            ensureConnected();
            // Disarms before every read so the inventory runs with write mode off. A failed disarm
            // does not stop the read, but the connection is dropped afterwards.
            boolean desarmou = desarmaEscrita();
            InventoryResult result = reader.performInventory(500);
            logInventoryResult("READ", result);
            if (!desarmou || result.getErrorCode() != 0) {
                // Qualquer falha descarta a conexão atual para a próxima
                // operação reconectar.
                descartaConexao();
            }
            // Tags are returned even when the connection was just dropped. The code is the
            // reader's error code, so a non-zero code makes the wrapper retry.
            return toReaderResult(result);
        } catch (Exception e) {
            log.error("Erro no inventário: {}", e.getMessage(), e);
            descartaConexao();
            return new ReaderResult(-1);
        }
    }

    @Override
    public ReaderResult gravaEpc(String epc) {
        ReaderResult result = grava(epc);
        if (result.getCodigo() != 0) {
            log.warn("Gravação falhou (codigo={}); repetindo com a porta reaberta", result.getCodigo());
            result = grava(epc);
        }
        return result;
    }

    private ReaderResult grava(String epc) {
        log.info(">>> gravaEpc EPC a gravar: '{}'", epc);

        try {
            ensureConnected();

            // Separators are removed but case is kept, which parseInt accepts. Example: E280-1160
            // becomes E2801160, split into E280 and 1160, sent as 0xE280 and 0x1160. A length that
            // is not a multiple of 4 throws, gets caught below as -1, and gravaEpc repeats the
            // same failing input once.
            String cleanEpc = epc.replaceAll("[ :-]", "");
            if (cleanEpc.length() % 4 != 0) {
                throw new IllegalArgumentException("EPC hex inválido (comprimento " + cleanEpc.length() + "): " + epc);
            }

            String[] parts = new String[cleanEpc.length() / 4];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = cleanEpc.substring(i * 4, i * 4 + 4);
            }

            short[] words = new short[parts.length];
            StringBuilder hexWords = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                // Values above 0x7FFF wrap to negative shorts, so 0xE280 is stored as -7552; the &
                // 0xFFFF in the log shows 0xE280 again.
                words[i] = (short) Integer.parseInt(parts[i], 16);
                if (i > 0) hexWords.append(" ");
                hexWords.append(String.format("0x%04X", words[i] & 0xFFFF));
            }
            log.info("    Words enviados: [{}]", hexWords);

            // O desarme do modo de escrita fica no finally para que ele não
            // vaze para o inventário de verificação da tag gravada.
            InventoryResult escrita;
            boolean desarmou;
            // The WRITE inventory runs while the write mode set by writeEpc is active. The finally
            // disarms even if writeEpc or that inventory throws.
            try {
                reader.writeEpc(words);
                escrita = reader.performInventory(500);
                logInventoryResult("WRITE", escrita);
            } finally {
                desarmou = desarmaEscrita();
            }

            // Its tags and error code alone form the result. A failed disarm or a WRITE error only
            // drops the connection and does not change the returned code.
            InventoryResult verificacao = reader.performInventory(500);
            logInventoryResult("VERIFY", verificacao);
            if (!desarmou || escrita.getErrorCode() != 0 || verificacao.getErrorCode() != 0) {
                // Qualquer falha descarta a conexão atual para a próxima
                // operação reconectar.
                descartaConexao();
            }
            return toReaderResult(verificacao);
        } catch (Exception e) {
            log.error("Erro ao gravar EPC: {}", e.getMessage(), e);
            descartaConexao();
            return new ReaderResult(-1);
        }
    }

    // Desarma a operação de escrita no leitor; uma falha é registrada e
    // retorna false.
    private boolean desarmaEscrita() {
        try {
            reader.setValue(71, 0);
            return true;
        } catch (Exception e) {
            log.error("Não foi possível desarmar a operação de escrita no leitor: {}", e.getMessage());
            return false;
        }
    }

    /**
     * After disconnect, ensureConnected reopens the port on the next operation.
     */
    private void descartaConexao() {
        log.warn("Falha de comunicação com o leitor; a conexão será refeita na próxima operação");
        disconnect();
    }

    private void logInventoryResult(String operation, InventoryResult result) {
        log.info("    {} resultado: errorCode=0x{}, tags={}",
            operation,
            Integer.toHexString(result.getErrorCode()),
            result.getTags().size()
            );
        for (TagData tagData : result.getTags()) {
            log.info("      TAG EPC=[{}] TID=[{}]",
                tagData.getEpcFormatted("-"),
                tagData.getTidFormatted("-")
                );
        }
    }

    /**
     * Only logs; the listener is not kept.
     */
    @Override
    public void addEventListener(ReaderEventListener listener) {
        log.debug("addEventListener - not implemented for JNA adapter");
    }

    /**
     * Passed in cdBm, without conversion, and only to an open handle. It is not stored, so the
     * next connect applies the configured value again.
     */
    @Override
    public void setTxPower(int powerCdBm) {
        log.info("setTxPower: {}", powerCdBm);
        if (reader != null) {
            reader.setTxPower(powerCdBm);
        }
    }

    /**
     * 0 means no handle is open.
     */
    @Override
    public int getTxPower() {
        if (reader != null) {
            return reader.getTxPower();
        }
        return 0;
    }

    /**
     * Reconnects whenever the last connect did not complete or a failure dropped the handle.
     */
    private void ensureConnected() throws Exception {
        if (!connected || reader == null) {
            connect();
        }
    }

    /**
     * Tag takes the TID first, and TagData formats both values with hyphens. The inventory's error
     * code passes through unchanged, so any non-zero code reads as failure to the retry wrappers.
     */
    private ReaderResult toReaderResult(InventoryResult inventoryResult) {
        ArrayList<Tag> tags = new ArrayList<>();

        for (TagData tagData : inventoryResult.getTags()) {
            String epc = tagData.getEpcFormatted("-");
            String tid = tagData.getTidFormatted("-");
            tags.add(new Tag(tid, epc));
        }

        return new ReaderResult(inventoryResult.getErrorCode(), tags);
    }
}
