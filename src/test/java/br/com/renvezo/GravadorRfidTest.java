package br.com.renvezo;

import static br.com.renvezo.ProgramaEmTeste.controller;
import static br.com.renvezo.ProgramaEmTeste.janela;
import static br.com.renvezo.ProgramaEmTeste.naFx;
import static br.com.renvezo.ProgramaEmTeste.node;
import static br.com.renvezo.ProgramaEmTeste.status;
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
		assertTrue(status().matches("Desenvolvido por .+ - Versão - .+"), status());

		MainController main = controller(MainController.class);
		naFx(() -> {
			main.showLeitura();
			return null;
		});
		assertNotNull(node("tblVwLeituras"));
		naFx(() -> {
			main.showConfiguracao();
			return null;
		});
		assertNotNull(node("cmbBxReaderType"));
		naFx(() -> {
			main.showFuncionarios();
			return null;
		});
		assertNotNull(node("tblVwFuncionarios"));
	}
}
