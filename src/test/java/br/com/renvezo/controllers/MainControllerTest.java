package br.com.renvezo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import br.com.renvezo.ProgramaEmTeste;
import br.com.renvezo.services.AuthService;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class MainControllerTest extends ProgramaEmTeste {

	MainControllerTest() {
		super("MINIPAD", "");
	}

	private static Optional<Stage> dialogoDeLogin() {
		return Window.getWindows().stream()
				.filter(janela -> janela instanceof Stage stage && "Login - GravadorRFID".equals(stage.getTitle()))
				.map(Stage.class::cast)
				.findFirst();
	}

	private static String tentaEntrar(Stage dialogo, String usuario, String senha) throws Exception {
		return naFx(() -> {
			((TextField) dialogo.getScene().lookup("#txtUsername")).setText(usuario);
			((TextField) dialogo.getScene().lookup("#txtPassword")).setText(senha);
			((Button) dialogo.getScene().lookup("#btnLogin")).fire();
			return ((Label) dialogo.getScene().lookup("#lblMensagem")).getText();
		});
	}

	@Test
	void loginPedeUsuarioESenhaMostraARecusaEntraESai() throws Exception {
		Button btnLogin = node("btnLogin");
		Platform.runLater(btnLogin::fire);
		esperaAte(() -> dialogoDeLogin().isPresent());
		Stage dialogo = dialogoDeLogin().get();

		assertEquals("Informe o usuário!", tentaEntrar(dialogo, " ", ""));
		assertEquals("Informe a senha!", tentaEntrar(dialogo, "operador", ""));
		tentaEntrar(dialogo, "operador", "errada");
		esperaAte(() -> "Usuário ou senha inválidos".equals(((Label) dialogo.getScene().lookup("#lblMensagem")).getText()));

		tentaEntrar(dialogo, "operador", "pausa123");
		esperaAte(() -> !dialogo.isShowing());
		esperaAte(() -> "Operador de Gravação".equals(btnLogin.getText()));

		naFx(() -> btnLogin.fire());
		assertEquals("Login", btnLogin.getText());
		assertFalse(AuthService.isLoggedIn());
	}
}
