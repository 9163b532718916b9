/*
 * Adapts the Chafon reader library to RFCReader, over TCP when the identifier is host:port and
 * over native USB HID otherwise. The connection lives in static fields shared by every instance,
 * so instances with the same identifier reuse one connection, and a disconnect from any instance
 * closes it for all. Inventory and write first call ensureConnected, which connects lazily.
 * Inventory returns EPC plus TID in native mode and EPC only in protocol mode, and write repeats
 * write-then-verify up to five times. Exceptions in these operations become ReaderResult code -1,
 * and EPCs are returned as hyphen-grouped hex from formatHex.
 */
package br.com.renvezo.drivers.adapters;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.drivers.RFCReader;
import br.com.renvezo.drivers.ReaderEventListener;
import br.com.jalrizo.rfid.middleware.impinj.ReaderResult;
import br.com.jalrizo.rfid.middleware.impinj.Tag;

import com.chafon.reader.ChafonReader;
import com.chafon.reader.model.TagInfo;
import com.chafon.reader.nativelib.NativeReaderApi;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChafonReaderAdapter implements RFCReader {

    private static final Logger log = LoggerFactory.getLogger(ChafonReaderAdapter.class);

    // Single shared instance — recreated only when the identifier changes
    private static ChafonReader sharedReader;
    /**
     * Identifier that sharedReader was opened with; connect compares against it to decide on
     * reuse, and it is cleared together with sharedReader.
     */
    private static String       sharedIdentifier;
    // Fica falso assim que inventoryWithTid falhar, para nao tentar de novo
    // em toda contagem; passa a usar inventory+readDistinctTids.
    private static boolean      inventoryWithTidSupported = true;

    /**
     * Identifier this instance connects with; a null value, or one without a colon, makes
     * createReader choose USB HID.
     */
    private final String readerIdentifier;

    public ChafonReaderAdapter(String readerIdentifier) {
        this.readerIdentifier = readerIdentifier;
    }

    /**
     * Returns true both on reuse and on a new connection. If createReader throws, the old
     * connection has already been closed and both shared fields are null, so the next
     * ensureConnected tries again. A null identifier never matches, so every connect call made
     * with one closes and reopens the shared connection.
     */
    @Override
    public boolean connect() throws Exception {
        // Reuse existing connection if identifier matches
        if (sharedReader != null && readerIdentifier != null
                && readerIdentifier.equals(sharedIdentifier)) {
            log.info("Reusing existing Chafon connection");
            return true;
        }

        // Disconnect old connection if identifier changed
        disconnectShared();

        log.info("Connecting Chafon reader, identifier: '{}'", readerIdentifier);
        sharedReader = createReader();
        sharedIdentifier = readerIdentifier;

        // Aplica a potência configurada (cdBm -> dBm) assim que conecta
        int dBm = AppPrefererences.getTxPower() / 100;
        // Integer division truncates, so a configured 2550 cdBm becomes 25 dBm. A failure here is
        // only logged, and connect still reports success.
        try {
            sharedReader.setRfPower(dBm);
            log.info("Connected. RF Power: {} dBm", sharedReader.getReaderInfo().getPower());
        } catch (Exception e) {
            log.warn("Não foi possível configurar potência: {}", e.getMessage());
        }

        return true;
    }

    /**
     * A colon selects TCP unless the identifier starts with /dev. For example, reader-host:6000
     * opens TCP to port 6000, while a /dev path containing a colon, a null or a plain name falls
     * through to HID. A non-numeric port throws NumberFormatException out of connect.
     */
    private ChafonReader createReader() throws Exception {
        if (readerIdentifier != null && readerIdentifier.contains(":")
                && !readerIdentifier.startsWith("/dev")) {
            // TCP mode — identifier is host:port
            String[] parts = readerIdentifier.split(":");
            String host = parts[0];
            int port = Integer.parseInt(parts[1]);
            log.info("Connecting Chafon via TCP: {}:{}", host, port);
            return ChafonReader.nativeTcp(host, port);
        }

        // USB HID mode — native library finds the device automatically
        log.info("Connecting Chafon via native USB HID");
        return ChafonReader.nativeHid();
    }

	/**
	 * Static, so it closes the one connection all instances share. A close failure is only logged
	 * and the fields are cleared anyway, so the next connect opens a fresh reader.
	 */
	private static void disconnectShared() {
        if (sharedReader != null) {
            log.info("Disconnecting shared Chafon reader");
            try {
                sharedReader.close();
            } catch (Exception e) {
                log.warn("Erro ao fechar reader: {}", e.getMessage());
            }
            sharedReader = null;
            sharedIdentifier = null;
        }
    }

	/**
	 * Always returns 0, whatever happened while closing.
	 */
	@Override
	public int disconnect() {
        disconnectShared();
        return 0;
    }

    /**
     * The two branches differ only in TID: native mode fills it through nativeInventoryWithTid,
     * protocol mode leaves it empty. Tag takes the TID first, then the EPC. Any exception,
     * including a failed lazy connect, yields code -1 with no tags.
     */
    @Override
    public ReaderResult performInventory() {
        long t0 = System.currentTimeMillis();
        log.info(">>> performInventory (Chafon) nativeMode={}", sharedReader != null && sharedReader.isNativeMode());
        try {
            ensureConnected();
            ArrayList<Tag> resultTags = new ArrayList<>();

            if (sharedReader.isNativeMode()) {
                // Native mode: use inventoryWithTid for EPC + TID in one call;
                // fallback: inventory + readDistinctTidsForEpc per EPC
                List<TagInfo> tags = nativeInventoryWithTid();
                long elapsed = System.currentTimeMillis() - t0;
                log.info("    inventory: {} tags encontrados em {}ms", tags.size(), elapsed);

                for (TagInfo tagInfo : tags) {
                    String formattedEpc = formatHex(tagInfo.getEpc());
                    // A null TID, as the fallback produces for an EPC with no TID found, becomes
                    // an empty string.
                    String formattedTid = tagInfo.getTid() != null ? formatHex(tagInfo.getTid()) : "";
                    log.info("      TAG EPC=[{}] TID=[{}] RSSI={}", formattedEpc, formattedTid, tagInfo.getRssi());
                    resultTags.add(new Tag(formattedTid, formattedEpc));
                }
            } else {
                // Protocol mode: inventory returns EPCs only
                List<TagInfo> tags = sharedReader.inventory();
                long elapsed = System.currentTimeMillis() - t0;
                log.info("    Inventory: {} EPCs encontrados em {}ms", tags.size(), elapsed);

                for (TagInfo tagInfo : tags) {
                    String rawEpc = tagInfo.getEpc();
                    String formattedEpc = formatHex(rawEpc);
                    log.info("      TAG EPC=[{}] TID=N/A (protocol mode)", formattedEpc);
                    // Protocol mode inventory() não retorna TID — usa TID vazio
                    resultTags.add(new Tag("", formattedEpc));
                }
            }

            log.info("<<< performInventory: {} tags totais em {}ms", resultTags.size(), System.currentTimeMillis()-t0);
            // Code 0 even when no tag was read; an empty list counts as success.
            return new ReaderResult(0, resultTags);
        } catch (Exception e) {
            log.error("Erro no inventário Chafon ({}ms): {}", System.currentTimeMillis()-t0, e.getMessage(), e);
            return new ReaderResult(-1);
        }
    }

    @Override
    public ReaderResult gravaEpc(String epc) {
        long t0 = System.currentTimeMillis();
        log.info(">>> gravaEpc (Chafon) EPC a gravar: '{}'", epc);
        try {
            ensureConnected();

            // Strips spaces, colons and hyphens and upper-cases, so e2-80:11 60 becomes E2801160,
            // the same form later used to compare read-back EPCs.
            String cleanEpc = epc.replaceAll("[ :-]", "").toUpperCase();
            byte[] writeData = ChafonReader.hexToBytes(cleanEpc);
            log.info("    writeEpc: {} bytes hex={}", writeData.length, cleanEpc);

            // Each attempt writes, then runs a fresh inventory to read the tags back. An exception
            // from either call ends all attempts and returns -1.
            int maxAttempts = 5;
            List<TagInfo> tags = List.of();

            for (int attempt = 1; attempt <= maxAttempts; attempt++) {
                long tw = System.currentTimeMillis();
                sharedReader.writeEpc(writeData, null);
                log.info("    writeEpc tentativa {}/{}: comando em {}ms", attempt, maxAttempts, System.currentTimeMillis() - tw);

                long tv = System.currentTimeMillis();
                if (sharedReader.isNativeMode()) {
                    // Read-back uses each mode's plain inventory, without TIDs, since only EPCs
                    // are compared.
                    tags = sharedReader.getNativeApi().inventory();
                } else {
                    tags = sharedReader.inventory();
                }
                log.info("    verify tentativa {}: {} EPCs em {}ms", attempt, tags.size(), System.currentTimeMillis() - tv);

                // Confirma que toda tag lida possui o EPC gravado; só então encerra
                boolean allCorrect = !tags.isEmpty();
                // An empty read counts as failure, and one mismatching tag fails the whole
                // attempt. For example, reading E2801160 together with an older 30001234 triggers
                // another write.
                for (TagInfo tagInfo : tags) {
                    String readEpc = tagInfo.getEpc().replaceAll("[ :-]", "").toUpperCase();
                    boolean match = readEpc.equals(cleanEpc);
                    log.info("      TAG EPC=[{}] match={}", formatHex(tagInfo.getEpc()), match);
                    if (!match) allCorrect = false;
                }

                if (allCorrect) {
                    log.info("    Todas as tags gravadas com sucesso na tentativa {}", attempt);
                    break;
                }

                if (attempt < maxAttempts) {
                    log.warn("    Tentativa {}: nem todas as tags possuem o EPC correto, repetindo escrita...", attempt);
                }
            }

            // After five failed attempts this still returns code 0 with the last read-back tags,
            // so callers must check the EPCs themselves; TID is always empty here.
            ArrayList<Tag> resultTags = new ArrayList<>();
            for (TagInfo tagInfo : tags) {
                String formattedEpc = formatHex(tagInfo.getEpc());
                resultTags.add(new Tag("", formattedEpc));
            }

            log.info("<<< gravaEpc: {} tags, total {}ms", resultTags.size(), System.currentTimeMillis() - t0);
            return new ReaderResult(0, resultTags);
        } catch (Exception e) {
            log.error("Erro ao gravar EPC Chafon ({}ms): {}", System.currentTimeMillis()-t0, e.getMessage(), e);
            return new ReaderResult(-1);
        }
    }

	/**
	 * Only logs; the listener is not stored.
	 */
	@Override
	public void addEventListener(ReaderEventListener listener) {
		log.debug("addEventListener - not implemented for Chafon adapter");
    }

    /**
     * Inventário nativo que associa EPC e TID por tag em uma só operação.
     * Se inventoryWithTid não for suportado, usa inventory +
     * readDistinctTidsForEpc por EPC.
     */
    private List<TagInfo> nativeInventoryWithTid() {
        NativeReaderApi api = sharedReader.getNativeApi();

        // The flag is static, so any exception, even a one-off, switches every instance to the
        // fallback until the class is loaded again.
        if (inventoryWithTidSupported) {
            try {
                long t0 = System.currentTimeMillis();
                List<TagInfo> result = api.inventoryWithTid(3000);
                log.info("    inventoryWithTid: {} tags em {}ms", result.size(), System.currentTimeMillis() - t0);
                return result;
            } catch (Exception e) {
                inventoryWithTidSupported = false;
                log.info("    inventoryWithTid não suportado, desabilitado para próximas chamadas: {}", e.getMessage());
            }
        }

        long t0 = System.currentTimeMillis();
        List<TagInfo> epcs = api.inventory();
        log.info("    inventory: {} EPCs únicos em {}ms", epcs.size(), System.currentTimeMillis() - t0);

        List<TagInfo> result = new ArrayList<>();
        // An EPC with several distinct TIDs yields one entry per TID; two tags sharing EPC X come
        // back as X with TID1 and X with TID2. An EPC with no TID gives a single entry with a null
        // TID. Exceptions here propagate to performInventory, which returns -1.
        for (TagInfo epcTag : epcs) {
            String epc = epcTag.getEpc();
            long t1 = System.currentTimeMillis();
            List<String> tids = api.readDistinctTidsForEpc(epc, 10);
            log.info("    readDistinctTidsForEpc: EPC={} -> {} TIDs em {}ms: {}", formatHex(epc), tids.size(), System.currentTimeMillis() - t1, tids);
            if (tids.isEmpty()) {
                result.add(new TagInfo(epc, epcTag.getAntenna(), epcTag.getRssi(), epcTag.getEpcLength(), null));
            } else {
                for (String tid : tids) {
                    result.add(new TagInfo(epc, epcTag.getAntenna(), epcTag.getRssi(), epcTag.getEpcLength(), tid));
                }
            }
        }
        log.info("    inventory+readDistinctTids: {} tags totais em {}ms", result.size(), System.currentTimeMillis() - t0);
        return result;
    }

    /**
     * Affects only a live connection and is not stored, so the next connect reapplies the
     * AppPrefererences value. Truncates the same way connect does: 2550 becomes 25 dBm.
     */
    @Override
    public void setTxPower(int powerCdBm) {
        int dBm = powerCdBm / 100;
        log.info("setTxPower: {} cdBm -> {} dBm", powerCdBm, dBm);
        if (sharedReader != null) {
            try {
                sharedReader.setRfPower(dBm);
            } catch (Exception e) {
                log.warn("Erro ao configurar potência: {}", e.getMessage());
            }
        }
    }

    /**
     * Reports dBm times 100, so a setting of 2550 cdBm reads back as 2500. Returns 0 when
     * disconnected or when the query fails.
     */
    @Override
    public int getTxPower() {
        if (sharedReader != null) {
            try {
                return sharedReader.getReaderInfo().getPower() * 100;
            } catch (Exception e) {
                log.warn("Erro ao ler potência: {}", e.getMessage());
                return 0;
            }
        }
        return 0;
    }

	/**
	 * Connects only when no shared reader is open; otherwise the existing connection is used as
	 * is.
	 */
	private void ensureConnected() throws Exception {
        if (sharedReader == null) {
			connect();
		}
    }

	/**
	 * Normaliza hex raw (com ou sem separadores) para XXXX-XXXX-...
	 */
	static String formatHex(String rawHex) {
		if (rawHex == null || rawHex.isEmpty())
			return "";
		// Remove qualquer separador existente
		String clean = rawHex.replaceAll("[ :-]", "").toUpperCase();
		// Preenche com zeros à esquerda até o comprimento ser múltiplo de 4
		int remainder = clean.length() % 4;
		// Example: 12345 has remainder 1, so three zeros are prepended to give 00012345, which the
		// loop below turns into 0001-2345.
		if (remainder != 0) {
			clean = "0".repeat(4 - remainder) + clean;
		}
		// Insere hífen a cada 4 caracteres
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < clean.length(); i += 4) {
			if (sb.length() > 0)
				sb.append("-");
			sb.append(clean, i, i + 4);
		}
		return sb.toString();
	}

	private static String bytesToHex(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
    }
}
