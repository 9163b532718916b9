/*
 * STAND-IN do driver Minipad/RS500 (br.com.jalrizo.rfid.model): resultado de
 * um inventário do leitor simulado.
 */
package br.com.jalrizo.rfid.model;

import java.util.List;

public class InventoryResult {
	private final int errorCode;
	private final List<TagData> tags;

	public InventoryResult(int errorCode, List<TagData> tags) {
		this.errorCode = errorCode;
		this.tags = tags;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public List<TagData> getTags() {
		return tags;
	}
}
