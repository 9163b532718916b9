/*
 * STAND-IN do driver Minipad/RS500 (br.com.jalrizo.rfid.reader), que não é
 * servido por nenhum repositório. Não fala com hardware: lê e grava as tags do
 * campo simulado (campo.CampoDeTags, arquivo da variável RFID_TAGS). A porta
 * precisa existir no sistema de arquivos, como uma porta serial.
 */
package br.com.jalrizo.rfid.reader;

import br.com.jalrizo.rfid.model.InventoryResult;
import br.com.jalrizo.rfid.model.TagData;

import campo.CampoDeTags;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class RS500Reader {

	/** Parâmetro que arma/desarma a escrita do EPC no próximo inventário. */
	private static final int PARAM_ESCRITA = 71;

	private String porta;
	private int txPower;
	private boolean fastIdEnabled;
	private String epcArmado;

	public void connect(String port) {
		if (port == null || !new File(port).exists()) {
			throw new ReaderException("Porta não encontrada: " + port);
		}
		porta = port;
	}

	public void disconnect() {
		porta = null;
	}

	public void close() {
		porta = null;
		epcArmado = null;
	}

	public void setTxPower(int cdBm) {
		verificaConexao();
		txPower = cdBm;
	}

	public int getTxPower() {
		verificaConexao();
		return txPower;
	}

	public void setFastIdEnabled(boolean enabled) {
		verificaConexao();
		fastIdEnabled = enabled;
	}

	public void writeEpc(short[] words) {
		verificaConexao();
		StringBuilder hex = new StringBuilder();
		for (short word : words) {
			hex.append(String.format("%04X", word & 0xFFFF));
		}
		epcArmado = hex.toString();
	}

	public void setValue(int param, int value) {
		verificaConexao();
		if (param == PARAM_ESCRITA && value == 0) {
			epcArmado = null;
		}
	}

	public InventoryResult performInventory(int timeoutMs) {
		verificaConexao();
		List<String[]> tags = epcArmado != null ? CampoDeTags.gravaEpc(epcArmado) : CampoDeTags.le();
		return new InventoryResult(0, tags.stream()
				.map(tag -> new TagData(tag[0], fastIdEnabled ? tag[1] : ""))
				.collect(Collectors.toList()));
	}

	private void verificaConexao() {
		if (porta == null) {
			throw new ReaderException("Leitor não conectado");
		}
	}
}
