/*
 * STAND-IN do SDK dos leitores Chafon (com.chafon.reader), que não é servido
 * por nenhum repositório. Não abre USB HID nem TCP: lê e grava as tags do
 * campo simulado (campo.CampoDeTags, arquivo da variável RFID_TAGS).
 */
package com.chafon.reader;

import com.chafon.reader.model.ReaderInfo;
import com.chafon.reader.model.TagInfo;
import com.chafon.reader.nativelib.NativeReaderApi;

import campo.CampoDeTags;

import java.util.List;

public class ChafonReader {

	private final NativeReaderApi nativeApi = new NativeReaderApi();
	private int power;

	private ChafonReader() {
	}

	public static ChafonReader nativeHid() {
		return new ChafonReader();
	}

	public static ChafonReader nativeTcp(String host, int port) {
		return new ChafonReader();
	}

	public boolean isNativeMode() {
		return true;
	}

	public NativeReaderApi getNativeApi() {
		return nativeApi;
	}

	public List<TagInfo> inventory() {
		return nativeApi.inventory();
	}

	public void writeEpc(byte[] epc, byte[] password) {
		StringBuilder hex = new StringBuilder();
		for (byte b : epc) {
			hex.append(String.format("%02X", b & 0xFF));
		}
		CampoDeTags.gravaEpc(hex.toString());
	}

	public void setRfPower(int dBm) {
		power = dBm;
	}

	public ReaderInfo getReaderInfo() {
		return new ReaderInfo(power);
	}

	public void close() {
	}

	public static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
