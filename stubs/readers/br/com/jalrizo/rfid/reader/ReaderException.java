/*
 * STAND-IN do driver Minipad/RS500 (br.com.jalrizo.rfid.reader), que não é
 * servido por nenhum repositório: erro de comunicação com o leitor.
 */
package br.com.jalrizo.rfid.reader;

public class ReaderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ReaderException(String message) {
		super(message);
	}
}
