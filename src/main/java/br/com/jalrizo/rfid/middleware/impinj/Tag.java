package br.com.jalrizo.rfid.middleware.impinj;

/**
 * Uma tag lida pelo leitor: o TID (identificador de fábrica) e o EPC gravado.
 */
public class Tag {
	private final String tid;
	private final String epc;

	public Tag(String tid, String epc) {
		this.tid = tid;
		this.epc = epc;
	}

	public String getTid() {
		return tid;
	}

	public String getEpc() {
		return epc;
	}

	/**
	 * The text puts the EPC first, although the constructor takes the TID first.
	 */
	@Override
	public String toString() {
		return "Tag {epc: " + epc + ", tid: " + tid + "}";
	}
}
