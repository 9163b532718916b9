/*
 * Runs as a JavaFX service that fetches one page of the server's candidate list, filtered by a
 * search text. The caller sets busca and pagina, then starts the service. The task builds the
 * query from those fields and the page size in preferences, and sends the bearer header from
 * AuthService. It parses the JSON into a PageResponse of Funcionario. A status other than 200
 * throws, and the task fails with that status in its message.
 */
package br.com.renvezo.services;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.domain.Funcionario;
import br.com.renvezo.util.Certifications;
import br.com.renvezo.vo.PageResponse;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindFuncionariosService extends Service<PageResponse<Funcionario>> {

    private static final Logger logger = LoggerFactory.getLogger(FindFuncionariosService.class);
    /**
     * Never null: the setter turns null into an empty string and trims any other value.
     */
    private String busca = "";
    /**
     * Sent to the server as given, with no range check.
     */
    private int pagina = 0;

    public String getBusca() {
        return busca;
    }

    public void setBusca(String busca) {
        this.busca = busca != null ? busca.trim() : "";
    }

    public int getPagina() {
        return pagina;
    }

    public void setPagina(int pagina) {
        this.pagina = pagina;
    }

    @Override
    protected Task<PageResponse<Funcionario>> createTask() {
        return new Task<PageResponse<Funcionario>>() {
            @Override
            protected PageResponse<Funcionario> call() throws Exception {
                Certifications.fixUntrustCertificate();

                // Encoding keeps spaces and ampersands from breaking the query; for example, "ana
                // maria" becomes ana+maria.
                String encodedBusca = URLEncoder.encode(busca, StandardCharsets.UTF_8);
                String serverAddress = AppPrefererences.getServerAddressHttps();
                // busca and pagina are read when call runs on the background thread, not when the
                // task is created.
                URL url = new URL(serverAddress + "api/candidatos?busca=" + encodedBusca + "&pagina=" + pagina + "&tamanho=" + AppPrefererences.getPageSize());

                logger.info("Buscando candidatos: {}", url);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Authorization", AuthService.getAuthHeader());
                conn.setRequestProperty("Accept", "application/json");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // This call sends the request; the error body is read only to log it.
                int status = conn.getResponseCode();
                if (status != 200) {
                    String errorMsg = "";
                    try (InputStream es = conn.getErrorStream()) {
                        if (es != null) {
                            errorMsg = new String(es.readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                    logger.error("Erro ao buscar candidatos: status={}, body={}", status, errorMsg);
                    throw new Exception("Servidor retornou erro: " + status);
                }

                // Unknown JSON fields are ignored, so extra server fields do not fail the parse.
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                PageResponse<Funcionario> pageResponse = mapper.readValue(
                        conn.getInputStream(),
                        new TypeReference<PageResponse<Funcionario>>() {}
                );

                logger.info("Encontrados {} candidatos", pageResponse.getContent().size());
                return pageResponse;
            }
        };
    }
}
