package br.com.renvezo.services;

import br.com.renvezo.config.AppPrefererences;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Checagem de atualização consultando o site de distribuição:
 * compara o versionCode instalado com a última versão
 * publicada. Falhas de rede são silenciosas — o aviso só deixa de aparecer.
 */
@Service
public class AtualizacaoService {

    private static final Logger log = LoggerFactory.getLogger(AtualizacaoService.class);

    /**
     * Nova versão disponível. {@code pagina} é a página da app no site (página de
     * download).
     */
    public record NovaVersao(String versao, String pagina) {}

    private final ApplicationManifestService manifest;
    private static final int TIMEOUT_MS = 5000;

    public AtualizacaoService(ApplicationManifestService manifest) {
        this.manifest = manifest;
    }

    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Verifica a última versão publicada. Retorna a nova versão se houver
     * atualização, {@link Optional#empty()} se já estiver em dia ou se o site
     * estiver inacessível (best-effort).
     */
    public Optional<NovaVersao> verifica(String versaoInstalada) {
        // An unparseable installed version gives 0. Without this check, any published code above 0
        // would be reported as newer.
        int instalada = codigoDaVersao(versaoInstalada);
        if (instalada == 0) {
            log.debug("Versão instalada não identificada ({}), verificação de atualização ignorada", versaoInstalada);
            return Optional.empty();
        }

        try {
            // Paths are concatenated with no separator, so the site base must end with "/".
            URL url = new URL(AppPrefererences.getSiteApps()
                    + "api/app/" + manifest.getAppKey()
                    + "/version/latest?plataforma=" + manifest.getAppPlatform());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);

            try {
                int status = conn.getResponseCode();
                if (status != 200) {
                    log.debug("Site de distribuição respondeu {} para {}", status, url);
                    return Optional.empty();
                }

                try (InputStream is = conn.getInputStream()) {
                    JsonNode json = mapper.readTree(is);
                    // A missing or non-numeric versionCode reads as 0. That is never above a valid
                    // installed code, so no notice is shown.
                    int publicada = json.path("versionCode").asInt();
                    String nome = json.path("versionName").asText("");

                    log.info("Versão instalada {} ({}), publicada {} ({})",
                            versaoInstalada, instalada, nome, publicada);

                    // Only the numeric codes are compared. versionName is just carried for
                    // display.
                    if (publicada > instalada) {
                        return Optional.of(new NovaVersao(nome, paginaDeDownload()));
                    }
                    return Optional.empty();
                }
            } finally {
                // Runs on every exit path, including the early returns inside.
                conn.disconnect();
            }
        } catch (Exception e) {
            // sem internet, site fora do ar, resposta inválida: apenas não mostra o aviso
            log.info("Não foi possível verificar atualização: {}", e.getMessage());
            // Any exception lands here, including a malformed URL or invalid JSON.
            return Optional.empty();
        }
    }

    /** Página da app no site (página de download). */
    public String paginaDeDownload() {
        return AppPrefererences.getSiteApps() + "app/" + manifest.getAppKey();
    }

    /**
     * "1.2.10" → 10210 (major.minor.patch com 1+2+2 dígitos). Ignora
     * pré-release ("1.3.0-beta.1" → 10300). Retorna 0 se não identificar.
     */
    static int codigoDaVersao(String versionName) {
        if (versionName == null) {
            return 0;
        }
        // Drops a leading "v" and everything from the first character that is neither digit nor
        // dot: "v1.3.0-beta.1" → "1.3.0".
        String limpo = versionName.trim().replaceAll("^[vV]\\s*", "").replaceAll("[^0-9.].*$", "");
        if (limpo.isEmpty()) {
            return 0;
        }
        String[] partes = limpo.split("\\.");
        // Minor and patch get two decimal digits each, so values of 100 or more spill into the
        // next field: "1.2.100" → 10300, the same as "1.3.0".
        return parte(partes, 0) * 10000 + parte(partes, 1) * 100 + parte(partes, 2);
    }

    private static int parte(String[] partes, int i) {
        // Missing or empty components count as 0: "2" → 20000, "1..5" → 10005.
        if (i >= partes.length || partes[i].isEmpty()) {
            return 0;
        }
        try {
            return Integer.parseInt(partes[i]);
        } catch (NumberFormatException e) {
            // Digits too large for an int, such as "99999999999", end here.
            return 0;
        }
    }
}
