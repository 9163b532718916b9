/*
 * Runs as a JavaFX service that asks the server to promote the candidate with the given matricula,
 * sending the EPC and the TID list. The request body and a random operation id are fixed when the
 * object is built. Every run of the same instance therefore sends the same X-Client-Op-Id, while a
 * new instance gets a new one. The task posts JSON with the bearer header and returns the parsed
 * GravacaoResponse. On failure it throws, using the server's message when one can be read.
 */
package br.com.renvezo.services;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.util.Certifications;
import br.com.renvezo.vo.GravacaoRequest;
import br.com.renvezo.vo.GravacaoResponse;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GravacaoService extends Service<GravacaoResponse> {

    private static final Logger log = LoggerFactory.getLogger(GravacaoService.class);

    private final String matricula;
    private final GravacaoRequest gravacaoRequest;
    /**
     * One UUID per instance, reused on every run of its task, so retries from the same instance
     * carry the same header value.
     */
    private final String clientOpId =  UUID.randomUUID().toString();

    /**
     * matricula must not be null: it is trimmed when the URL is built and is not URL-encoded.
     */
    public GravacaoService(String matricula, String epc, List<String> tids) {
        this.matricula = matricula;
        this.gravacaoRequest = new GravacaoRequest();
        this.gravacaoRequest.setEpc(epc);
        this.gravacaoRequest.setTids(tids);
    }

    @Override
    protected Task<GravacaoResponse> createTask() {
        return new Task<GravacaoResponse>() {
            @Override
            protected GravacaoResponse call() throws Exception {
                Certifications.fixUntrustCertificate();

                String serverAddress = AppPrefererences.getServerAddressHttps();
                URL url = new URL(serverAddress + "api/candidatos/" + matricula.trim() + "/promover");
                log.debug("Promovendo candidato (gravação): {}", url);

                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                byte[] body = mapper.writeValueAsBytes(gravacaoRequest);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", AuthService.getAuthHeader());
                conn.setRequestProperty("X-Client-Op-Id", clientOpId);
                conn.setDoOutput(true);
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }

                int status = conn.getResponseCode();
                log.debug("Gravacao response status: {}", status);

                // A status other than 200 leads to the error-parsing path below.
                if (status != 200) {
                    String errorBody = "";
                    try (InputStream es = conn.getErrorStream()) {
                        if (es != null) {
                            errorBody = new String(es.readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                    log.error("Gravacao falhou: status={}, body={}", status, errorBody);

                    // Tries to read mensagem from the error body. Any parse failure, including an
                    // empty body, is ignored and the generic text is used. For example, a 409 with
                    // {"mensagem":"X"} throws X, while a 500 with an HTML body throws "Erro ao
                    // registrar gravação: 500".
                    String mensagem = null;
                    try {
                        GravacaoResponse err = mapper.readValue(errorBody, GravacaoResponse.class);
                        mensagem = err.getMensagem();
                    } catch (Exception ignored) {
                    }

                    throw new Exception(mensagem != null && !mensagem.isEmpty() ? mensagem : "Erro ao registrar gravação: " + status);
                }

                GravacaoResponse response = mapper.readValue(conn.getInputStream(), GravacaoResponse.class);

                // A 200 response with sucesso false still fails the task, using the server's
                // message when present.
                if (!response.isSucesso()) {
                    throw new Exception(response.getMensagem() != null ? response.getMensagem() : "Erro ao registrar gravação");
                }

                // The returned response becomes the service's value once the task succeeds.
                return response;
            }
        };

    }

}
