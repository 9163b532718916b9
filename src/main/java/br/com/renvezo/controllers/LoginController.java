/*
 * Backs the login dialog. It checks both fields and runs AuthService.login in a background Task so
 * the dialog stays responsive. On success it sets loginSuccessful and closes the window; on
 * failure it re-enables the button and shows the error text.
 */
package br.com.renvezo.controllers;

import br.com.renvezo.services.AuthService;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController {

    private static final Logger log = LoggerFactory.getLogger(LoginController.class);

    @FXML private TextField txtUsername;
    @FXML private PasswordField txtPassword;
    @FXML private Button btnLogin;
    @FXML private Label lblMensagem;
    @FXML private ProgressIndicator prgLogin;

    /**
     * Stays false unless a login task succeeds, so closing the window any other way leaves it
     * false for the caller that opened the dialog.
     */
    private boolean loginSuccessful = false;

    public boolean isLoginSuccessful() {
        return loginSuccessful;
    }

    @FXML
    void handleLogin() {
        // The username is trimmed but the password is not, so surrounding spaces count as part of
        // the password.
        String username = txtUsername.getText().trim();
        if (username.isEmpty()) {
            lblMensagem.setText("Informe o usuário!");
            return;
        }
        String password = txtPassword.getText();
        if (password.isEmpty()) {
            lblMensagem.setText("Informe a senha!");
            return;
        }

        btnLogin.setDisable(true);
        prgLogin.setVisible(true);
        lblMensagem.setText("");

        Task<Void> loginTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                AuthService.login(username, password);
                return null;
            }
        };

        loginTask.setOnSucceeded(event -> {
        	loginSuccessful = true;
            Stage stage = (Stage) btnLogin.getScene().getWindow();
            stage.close();
        });

        loginTask.setOnFailed(event -> {
            btnLogin.setDisable(false);
            prgLogin.setVisible(false);
            String msg = loginTask.getException().getMessage();
            log.error("Login falhou: {}", msg);
            // Falls back to a generic text when the exception carries no message.
            lblMensagem.setText(msg != null ? msg : "Erro ao realizar login!");
        });

        new Thread(loginTask).start();
    }
}
