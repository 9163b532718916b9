/*
 * Runs Experiments.main against the test server and captures the br.com.renvezo log in memory to
 * check that the employee found for an EPC is logged.
 */
package br.com.renvezo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;

class ExperimentsTest extends ProgramaEmTeste {

	ExperimentsTest() {
		super("MINIPAD", "");
	}

	@Test
	void registraNoLogOColaboradorDoEpcNoServidorConfigurado() {
		StringWriter log = new StringWriter();
		LoggerContext contexto = (LoggerContext) LogManager.getContext(false);
		// Pattern %m%n keeps only the message text, so a plain substring check works.
		WriterAppender appender = WriterAppender.newBuilder().setName("experiments").setTarget(log)
				.setLayout(PatternLayout.newBuilder().withPattern("%m%n").build()).build();
		appender.start();
		// updateLoggers is needed for the added appender to take effect.
		contexto.getConfiguration().getLoggerConfig("br.com.renvezo").addAppender(appender, null, null);
		contexto.updateLoggers();
		try {
			Experiments.main(new String[0]);
		} finally {
			// Removed in finally so later tests don't keep writing into this StringWriter.
			contexto.getConfiguration().getLoggerConfig("br.com.renvezo").removeAppender("experiments");
			contexto.updateLoggers();
		}
		// Matches the Lombok toString prefix of employee id 1; the whole log is the failure
		// message.
		assertTrue(log.toString().contains("Resultado: Funcionario(id=1, matricula=110056, nome=Carlos Eduardo Lima"), log.toString());
	}
}
