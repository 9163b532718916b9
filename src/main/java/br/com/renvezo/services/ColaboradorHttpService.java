package br.com.renvezo.services;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.domain.Funcionario;
import br.com.renvezo.util.Certifications;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Serviço HTTP para buscar colaboradores no servidor RenveZo Online.
 * Usa HttpURLConnection e Jackson.
 */
@Service
public class ColaboradorHttpService {

    private Logger logger = LoggerFactory.getLogger(ColaboradorHttpService.class);

    /**
     * Applied to connect and read separately, so one call can wait up to about twice this.
     */
    int timeout = 5000; //tempo em milli segundos

    /**
     * Busca colaborador pelo EPC (RFID tag) no servidor.
     * GET /api/colaboradores/epc/{epc}
     *
     * @param epc código EPC do colaborador
     * @return Funcionario encontrado ou null se não existir (404) ou a resposta vier vazia
     * @throws Exception em caso de erro de comunicação
     */
    public Funcionario findByEpc(String epc) throws Exception {

        // Strips spaces, colons and hyphens: "E2:00-1A" → "E2001A". A null epc throws here.
        String cleanEpc = epc.replaceAll("[ :-]", "");
        // An EPC made only of separators sends no request.
        if (cleanEpc.isEmpty()) {
            return null;
        }

        Certifications.fixUntrustCertificate();

        String serverAddress = AppPrefererences.getServerAddressHttps();
        URL url = new URL(serverAddress + "api/colaboradores/epc/" + cleanEpc);
        logger.debug("Buscando colaborador por EPC: {}", url);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Sent even without a login, as "Bearer null".
        conn.setRequestProperty("Authorization", AuthService.getAuthHeader());
        conn.setRequestProperty("Accept", "application/json");
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);

        try {
            // Connect and read timeouts surface here or while reading the body. Both paths are
            // inside this try.
            int status = conn.getResponseCode();

            // 404: trata como "colaborador nao encontrado" em vez de erro.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                logger.debug("Colaborador não encontrado para EPC: {}", cleanEpc);
                return null;
            }

            if (status != 200) {
                String errorBody = "";
                try (InputStream es = conn.getErrorStream()) {
                    if (es != null) {
                        // Decoded with the platform default charset.
                        errorBody = new String(es.readAllBytes());
                    }
                }
                logger.error("Erro ao buscar por EPC: status={}, body={}", status, errorBody);
                throw new Exception("Erro ao buscar colaborador por EPC: " + status);
            }

            // Lê o corpo inteiro para poder tratar resposta vazia
            byte[] responseBody;
            // The whole body is read first, so a zero-length 200 returns null instead of reaching
            // Jackson with no content.
            try (InputStream is = conn.getInputStream()) {
                responseBody = is.readAllBytes();
            }

            if (responseBody.length == 0) {
                logger.debug("Resposta vazia para EPC: {}", cleanEpc);
                return null;
            }

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Mapeia direto para a entidade de dominio Funcionario.
            Funcionario funcionario = mapper.readValue(responseBody, Funcionario.class);

            logger.debug("Colaborador encontrado: {}", funcionario);
            return funcionario;
        } catch (SocketTimeoutException e) {
            throw new Exception("Servidor não está respondendo no tempo esperado!");
        } catch (ConnectException e) {
            throw new Exception("Servidor não está respondendo!");
        }
    }
}
