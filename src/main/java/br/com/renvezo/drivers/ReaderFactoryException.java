/*
 * Checked exception that ReaderFactory throws when the requested reader type is unknown.
 */
package br.com.renvezo.drivers;

public class ReaderFactoryException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReaderFactoryException(String exString) {
		super(exString);
	}
}
