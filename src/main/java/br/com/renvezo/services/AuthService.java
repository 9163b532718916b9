/*
 * Holds the login session in static fields shared by the whole process. login posts the
 * credentials as JSON and, only on success, stores the returned JWT and user; logout clears both.
 * Other services build their Authorization header from getAuthHeader, so login has to succeed
 * first. Before login, or after logout, that header reads "Bearer null". Any failure in login
 * throws and leaves the previous session as it was.
 */
package br.com.renvezo.services;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.util.Certifications;
import br.com.renvezo.vo.LoginRequest;
import br.com.renvezo.vo.LoginResponse;
import br.com.renvezo.vo.UsuarioInfo;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gerencia a autenticação com o servidor RenveZo Online.
 * Armazena o JWT em memória.
 */
public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);

    /**
     * Null before login and after logout; read by every service that sends the bearer header.
     */
    private static String jwt;
    private static UsuarioInfo usuario;

    public static String getJwt() {
        return jwt;
    }

    public static String getAuthHeader() {
        return "Bearer " + jwt;
    }

    /**
     * Treats an empty token as logged out, the same as null.
     */
    public static boolean isLoggedIn() {
        return jwt != null && !jwt.isEmpty();
    }

    public static UsuarioInfo getUsuario() {
        return usuario;
    }

    /**
     * Autentica com o servidor RenveZo Online.
     *
     * @param username usuário
     * @param password senha do usuário
     * @throws Exception se as credenciais forem inválidas ou houver erro de comunicação
     */
    public static void login(String username, String password) throws Exception {
        String serverAddress = AppPrefererences.getServerAddressHttps();
        if (serverAddress == null || serverAddress.trim().isEmpty()) {
            throw new Exception("Endereço do servidor não configurado!");
        }

        Certifications.fixUntrustCertificate();

        // The path is appended directly, so the configured address has to end with a slash to form
        // a valid URL.
        URL url = new URL(serverAddress + "api/auth/login-credentials");
        log.info("Login em: {}", url);

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        LoginRequest request = new LoginRequest();
        request.setUsername(username);
        request.setPassword(password);
        byte[] body = mapper.writeValueAsBytes(request);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        try (OutputStream os = conn.getOutputStream()) {
            os.write(body);
        }

        // getResponseCode sends the request. For any status other than 200, the error body is read
        // only for the log; the thrown message carries just the status.
        int status = conn.getResponseCode();
        if (status != 200) {
            String errorBody = "";
            try (InputStream es = conn.getErrorStream()) {
                if (es != null) {
                    errorBody = new String(es.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            log.error("Login falhou: status={}, body={}", status, errorBody);
            throw new Exception("Falha na autenticação: " + status);
        }

        LoginResponse response = mapper.readValue(conn.getInputStream(), LoginResponse.class);

        // An HTTP 200 can still be a refusal when sucesso is false; the server's message is used
        // when present.
        if (!response.isSucesso()) {
            throw new Exception(response.getMensagem() != null ? response.getMensagem() : "Falha na autenticação");
        }

        // Assigned only after both checks pass, so a failed attempt does not overwrite an existing
        // session.
        jwt = response.getJwt();
        usuario = response.getUsuario();
        log.info("Login realizado com sucesso: {}", usuario != null ? usuario.getNome() : "");
    }

    public static void logout() {
        jwt = null;
        usuario = null;
    }
}
