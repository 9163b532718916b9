/*
 * STAND-IN do SDK dos leitores Chafon (com.chafon.reader.nativelib): a API
 * nativa do leitor simulado, sobre o campo de tags de campo.CampoDeTags.
 */
package com.chafon.reader.nativelib;

import com.chafon.reader.model.TagInfo;

import campo.CampoDeTags;

import java.util.List;
import java.util.stream.Collectors;

public class NativeReaderApi {

	private static final int ANTENA = 1;
	private static final int RSSI = -50;

	/** EPC e TID de cada tag do campo. */
	public List<TagInfo> inventoryWithTid(int timeoutMs) {
		return CampoDeTags.le().stream()
				.map(tag -> new TagInfo(tag[0], ANTENA, RSSI, tag[0].length() / 2, tag[1]))
				.collect(Collectors.toList());
	}

	/** Só os EPCs, um por EPC distinto. */
	public List<TagInfo> inventory() {
		return CampoDeTags.le().stream()
				.map(tag -> tag[0])
				.distinct()
				.map(epc -> new TagInfo(epc, ANTENA, RSSI, epc.length() / 2, null))
				.collect(Collectors.toList());
	}

	public List<String> readDistinctTidsForEpc(String epc, int max) {
		return CampoDeTags.le().stream()
				.filter(tag -> tag[0].equalsIgnoreCase(epc))
				.map(tag -> tag[1])
				.distinct()
				.limit(max)
				.collect(Collectors.toList());
	}
}
