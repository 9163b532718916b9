/*
 * STAND-IN do driver Minipad/RS500 (br.com.jalrizo.rfid.model): uma tag do
 * relatório do leitor simulado, EPC e TID em hexadecimal.
 */
package br.com.jalrizo.rfid.model;

public class TagData {
	private final String epc;
	private final String tid;

	public TagData(String epc, String tid) {
		this.epc = epc;
		this.tid = tid;
	}

	public String getEpcFormatted(String separator) {
		return formata(epc, separator);
	}

	public String getTidFormatted(String separator) {
		return formata(tid, separator);
	}

	/** Hexadecimal em grupos de quatro unidos pelo separador. */
	private static String formata(String hex, String separator) {
		StringBuilder formatado = new StringBuilder();
		for (int i = 0; i < hex.length(); i += 4) {
			if (i > 0) {
				formatado.append(separator);
			}
			formatado.append(hex, i, Math.min(i + 4, hex.length()));
		}
		return formatado.toString();
	}
}
