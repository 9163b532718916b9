/*
 * Exercises the main window: login dialog validation, rejection, success and logout; TLS handshake
 * failure when the host name differs or the test trust store is gone; and MainController.grava
 * writing an employee's EPC to the tags in the field.
 */
package br.com.renvezo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.renvezo.ProgramaEmTeste;
import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.services.AuthService;
import br.com.renvezo.services.ColaboradorHttpService;

import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.Test;

class MainControllerTest extends ProgramaEmTeste {

	MainControllerTest() {
		super("MINIPAD", "/dev/null");
	}

	/**
	 * The login dialog is found among open windows by its title.
	 */
	private static Optional<Stage> dialogoDeLogin() {
		return Window.getWindows().stream()
				.filter(janela -> janela instanceof Stage stage && "Login - GravadorRFID".equals(stage.getTitle()))
				.map(Stage.class::cast)
				.findFirst();
	}

	private static String tentaEntrar(Stage dialogo, String usuario, String senha) throws Exception {
		// Fills and submits on the FX thread and returns the message label at once; server replies
		// can come later, so the rejection is awaited.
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
		// Fired with runLater instead of naFx, so the test thread doesn't wait on the click
		// handler while the dialog is open.
		Platform.runLater(btnLogin::fire);
		esperaAte(() -> dialogoDeLogin().isPresent());
		Stage dialogo = dialogoDeLogin().get();

		// A blank username is caught before the password is checked.
		assertEquals("Informe o usuário!", tentaEntrar(dialogo, " ", ""));
		assertEquals("Informe a senha!", tentaEntrar(dialogo, "operador", ""));
		tentaEntrar(dialogo, "operador", "errada");
		esperaAte(() -> "Usuário ou senha inválidos".equals(((Label) dialogo.getScene().lookup("#lblMensagem")).getText()));

		tentaEntrar(dialogo, "operador", "pausa123");
		esperaAte(() -> !dialogo.isShowing());
		// After login the button shows the user's name; clicking it again logs out.
		esperaAte(() -> "Operador de Gravação".equals(btnLogin.getText()));

		naFx(() -> btnLogin.fire());
		assertEquals("Login", btnLogin.getText());
		assertFalse(AuthService.isLoggedIn());
	}

	@Test
	void recusaOServidorDeOutroNomeOuCujoCertificadoNaoEConfiavel() throws Exception {
		// Reached by IP, the server fails the host name check, while localhost passes.
		AppPrefererences.setServerAddress("127.0.0.1:" + servidor.portaHttps());
		assertThrows(SSLHandshakeException.class, () -> AuthService.login("operador", "pausa123"));

		AppPrefererences.setServerAddress("localhost:" + servidor.portaHttps());
		// With the trust store properties cleared, the server certificate isn't trusted, and login
		// and lookup both fail.
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		assertThrows(SSLHandshakeException.class, () -> AuthService.login("operador", "pausa123"));
		assertThrows(SSLHandshakeException.class, () -> new ColaboradorHttpService().findByEpc("000000000000000001110056"));
		assertFalse(AuthService.isLoggedIn());
	}

	@Test
	void gravaOEpcInformadoNasTagsDoCampo() throws Exception {
		campo("E2801160200071C4A9F90A13", "E205473C2C11DBE97BCF46A2");
		// grava is called off the FX thread and the tags change later, so the field is polled.
		controller(MainController.class).grava("110057");
		esperaAte(() -> {
			try {
				return epcsNoCampo().equals(List.of("000000000000000000110057", "000000000000000000110057"));
			} catch (Exception e) {
				return false;
			}
		});
	}
}
