/*
 * STAND-IN do SDK dos leitores Chafon (com.chafon.reader.model): uma tag lida,
 * EPC e TID em hexadecimal sem separadores.
 */
package com.chafon.reader.model;

public class TagInfo {
	private final String epc;
	private final int antenna;
	private final int rssi;
	private final int epcLength;
	private final String tid;

	public TagInfo(String epc, int antenna, int rssi, int epcLength, String tid) {
		this.epc = epc;
		this.antenna = antenna;
		this.rssi = rssi;
		this.epcLength = epcLength;
		this.tid = tid;
	}

	public String getEpc() {
		return epc;
	}

	public int getAntenna() {
		return antenna;
	}

	public int getRssi() {
		return rssi;
	}

	public int getEpcLength() {
		return epcLength;
	}

	public String getTid() {
		return tid;
	}
}
