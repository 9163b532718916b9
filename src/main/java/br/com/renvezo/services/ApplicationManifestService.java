/*
 * Reads the main attributes of the manifest inside the jar this class is loaded from, and returns
 * named attributes with a fixed fallback string for each. Every public getter calls getAttibute,
 * which calls getAttributes, which parses the manifest on the first call and keeps it in a field.
 * Read errors are logged and turn into the getter's default value. Run outside a jar, the code
 * uses an empty manifest, so every getter returns its default.
 */
package br.com.renvezo.services;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Log4j2
@Service
public class ApplicationManifestService {


    /**
     * Null until the first load succeeds; if loading throws, it stays null and the next call tries
     * again.
     */
    private Manifest manifest;


    /**
     * Loads the manifest lazily, but logs every main attribute at debug level on each call, not
     * only the first.
     */
    private Attributes getAttributes() throws IOException {
        if (manifest == null) {
            manifest = carregaManifestoDoProprioJar();
        }
        Attributes attributes = manifest.getMainAttributes();
        attributes.forEach((k, v) -> log.debug("Attr k: {}, v: {}", k, v));

        return attributes;
    }

    /**
     * Lê o manifesto do PRÓPRIO jar em execução, a partir da localização desta
     * classe. Fora de um jar, retorna um manifesto vazio.
     */
    private Manifest carregaManifestoDoProprioJar() throws IOException {
        Class<?> ancora = ApplicationManifestService.class;
        // Inside a jar this yields a URL such as
        // jar:file:/app.jar!/br/com/renvezo/services/ApplicationManifestService.class.
        URL classe = ancora.getResource(ancora.getSimpleName() + ".class");
        String url = classe == null ? "" : classe.toString();
        int separador = url.indexOf('!');
        // For jar:file:/app.jar!/br/..., the substring keeps jar:file:/app.jar! and appends
        // /META-INF/MANIFEST.MF. A file: URL from a classes directory, or a URL with no '!', falls
        // through to the empty manifest.
        if (url.startsWith("jar:") && separador > 0) {
            String manifesto = url.substring(0, separador + 1) + "/META-INF/MANIFEST.MF";
            log.debug("Lendo manifesto de {}", manifesto);
            // The stream is closed by try-with-resources; an IOException goes up to getAttibute.
            try (InputStream is = URI.create(manifesto).toURL().openStream()) {
                return new Manifest(is);
            }
        }
        log.info("Sem jar ({}), usando manifesto vazio", url);
        return new Manifest();
    }

    /**
     * Returns the default when the attribute is absent or an IOException occurs; other exceptions
     * are not caught here.
     */
    private String getAttibute(String name, String defaultValue) {
        try {
            Attributes attributes = getAttributes();
            return attributes.getValue(name) != null ? attributes.getValue(name) : defaultValue;
        } catch (IOException e) {
            log.error("Erro ao pegar atributo {}, message: {}", name, ExceptionUtils.getMessage(e));
            return defaultValue;
        }
    }

    public String getAppVersion() {
        return getAttibute("Application-Version", "-.-.-");
    }

    public String getVendor() {
        return getAttibute("Application-Vendor", "Acme Sistemas");
    }

    public String getCreatedBy() {
        return getAttibute("Application-Author", "Acme Sistemas");
    }

    public String getDescription() {
        return getAttibute("Description", "---");
    }

    public String getAppKey() {
        return getAttibute("Application-Key", "gravador-desktop");
    }

    public String getAppPlatform() {
        return getAttibute("Application-Platform", "linux");
    }

}
