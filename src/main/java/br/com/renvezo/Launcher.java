/*
 * Sets slf4j.provider before GravadorRfid is loaded, so its static loggers bind to the Log4j SLF4J
 * provider.
 */
package br.com.renvezo;

import javafx.application.Application;

public class Launcher {

	private static final String SLF4J_PROVIDER = "org.apache.logging.slf4j.SLF4JServiceProvider";

	public static void main(String[] args) {
		System.setProperty("slf4j.provider", SLF4J_PROVIDER);
		Application.launch(GravadorRfid.class, args);
	}
}
