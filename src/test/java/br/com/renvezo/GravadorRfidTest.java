/*
 * Starts the full application and checks the window title, that the employee screen opens first,
 * the status text, and that each MainController navigation method loads its screen's table or
 * combo.
 */
package br.com.renvezo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.renvezo.controllers.MainController;

import org.junit.jupiter.api.Test;

class GravadorRfidTest extends ProgramaEmTeste {

	GravadorRfidTest() {
		super("MINIPAD", "");
	}

	@Test
	void abreNaTelaDeFuncionariosEMostraCadaTelaDaBarra() throws Exception {
		assertEquals("Gravador Pausa Fácil", janela().getTitle());
		assertNotNull(node("tblVwFuncionarios"));
		// The status must read 'Desenvolvido por <x> - Versão - <y>'; the actual text is the
		// failure message.
		assertTrue(status().matches("Desenvolvido por .+ - Versão - .+"), status());

		MainController main = controller(MainController.class);
		// Navigation changes the scene graph, so it runs on the JavaFX thread via naFx.
		naFx(() -> main.showLeitura());
		assertNotNull(node("tblVwLeituras"));
		naFx(() -> main.showConfiguracao());
		assertNotNull(node("cmbBxReaderType"));
		naFx(() -> main.showFuncionarios());
		assertNotNull(node("tblVwFuncionarios"));
	}
}
