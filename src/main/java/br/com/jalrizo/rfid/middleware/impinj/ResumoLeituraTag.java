package br.com.jalrizo.rfid.middleware.impinj;

/**
 * Uma tag e quantas vezes ela foi lida em uma operação.
 */
public class ResumoLeituraTag {
	private int leituras;
	private final Tag tag;

	public ResumoLeituraTag(int leituras, Tag tag) {
		this.leituras = leituras;
		this.tag = tag;
	}

	public Tag getTag() {
		return tag;
	}

	/**
	 * Adds one read of the same tag to the count the constructor started with.
	 */
	public void incrementaLeitura() {
		leituras++;
	}
}
