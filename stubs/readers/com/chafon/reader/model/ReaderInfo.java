/*
 * STAND-IN do SDK dos leitores Chafon (com.chafon.reader.model): informações
 * do leitor simulado.
 */
package com.chafon.reader.model;

public class ReaderInfo {
	private final int power;

	public ReaderInfo(int power) {
		this.power = power;
	}

	public int getPower() {
		return power;
	}
}
