/*
 * Checks that verifica reports an update only when the site published by the test server is newer:
 * from 1.0.0 it gives 1.1.0 and its download page, from 1.1.0 nothing.
 */
package br.com.renvezo.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.renvezo.GravadorRfid;
import br.com.renvezo.ProgramaEmTeste;

import java.net.ServerSocket;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

class AtualizacaoServiceTest extends ProgramaEmTeste {

	AtualizacaoServiceTest() {
		super("MINIPAD", "");
	}

	@Test
	void avisaSoQuandoOSitePublicaUmaVersaoMaisNova() throws Exception {
		AtualizacaoService atualizacao = controller(AtualizacaoService.class);

		AtualizacaoService.NovaVersao nova = atualizacao.verifica("1.0.0").orElseThrow();
		assertEquals("1.1.0", nova.versao());
		assertEquals("http://localhost:" + ProgramaEmTeste.servidor.portaHttp() + "/app/gravador-desktop", nova.pagina());
		assertTrue(atualizacao.verifica("1.1.0").isEmpty());

		// Port 0 borrows a free port that the try block closes again, so siteApps then points at
		// nothing listening and the failed check must yield empty, not throw.
		int portaFechada;
		try (ServerSocket socket = new ServerSocket(0)) {
			portaFechada = socket.getLocalPort();
		}
		Preferences.userNodeForPackage(GravadorRfid.class).put("siteApps", "http://localhost:" + portaFechada);
		assertTrue(atualizacao.verifica("1.0.0").isEmpty());
	}
}
