/*
 * STAND-IN (não é código do produto): substitui o servidor RenveZo Online (API
 * em https) e o site de distribuição (http), que não podem ser acessados aqui.
 * Trabalha de verdade sobre os dados de um arquivo JSON (usuários, candidatos e
 * a versão publicada), mantidos em memória. A chave https é autoassinada,
 * criada com o keytool do JDK em uma pasta temporária a cada início; o seu
 * certificado fica no trust store CONFIANCA (senha "renvezo-stub"), para o
 * javax.net.ssl.trustStore de quem chama a API.
 *
 * java -cp target/gravador-rfid.jar stubs/server/servidor/ServidorRenveZo.java \
 *      stubs/server/dados.json <porta https> <porta http>
 */
package servidor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorRenveZo {

	private static final ObjectMapper JSON = new ObjectMapper();
	public static final String SENHA_CHAVE = "renvezo-stub";
	public static final Path CONFIANCA = Path.of(System.getProperty("java.io.tmpdir"), "renvezo-stub-confianca.p12");

	private final List<Map<String, Object>> usuarios;
	private final List<Map<String, Object>> candidatos;
	private final Map<String, Object> versao;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private HttpsServer api;
	private HttpServer site;

	@SuppressWarnings("unchecked")
	public ServidorRenveZo(Path dados) throws IOException {
		Map<String, Object> conteudo = JSON.readValue(dados.toFile(), Map.class);
		usuarios = (List<Map<String, Object>>) conteudo.get("usuarios");
		candidatos = (List<Map<String, Object>>) conteudo.get("candidatos");
		versao = (Map<String, Object>) conteudo.get("versao");
	}

	public static void main(String[] args) throws Exception {
		ServidorRenveZo servidor = new ServidorRenveZo(Path.of(args[0]));
		servidor.inicia(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		System.out.println("API https em localhost:" + servidor.portaHttps() + ", site http em localhost:" + servidor.portaHttp()
				+ ", certificado da API em " + CONFIANCA);
	}

	/** Porta 0 escolhe uma porta livre. */
	public void inicia(int portaHttps, int portaHttp) throws Exception {
		api = HttpsServer.create(new InetSocketAddress("localhost", portaHttps), 0);
		api.setHttpsConfigurator(new HttpsConfigurator(contextoSsl()));
		api.createContext("/api/auth/login-credentials", troca -> trata(troca, this::login));
		api.createContext("/api/candidatos", troca -> trata(troca, this::candidatos));
		api.createContext("/api/colaboradores/epc/", troca -> trata(troca, this::porEpc));
		api.start();
		site = HttpServer.create(new InetSocketAddress("localhost", portaHttp), 0);
		site.createContext("/api/app/", troca -> trata(troca, this::ultimaVersao));
		site.createContext("/app/", troca -> trata(troca, this::paginaDeDownload));
		site.start();
	}

	public void para() {
		api.stop(0);
		site.stop(0);
	}

	public int portaHttps() {
		return api.getAddress().getPort();
	}

	public int portaHttp() {
		return site.getAddress().getPort();
	}

	private static SSLContext contextoSsl() throws Exception {
		Path pasta = Files.createTempDirectory("renvezo-stub");
		File arquivo = pasta.resolve("chave.p12").toFile();
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Process processo = new ProcessBuilder(keytool, "-genkeypair", "-alias", "renvezo", "-keyalg", "RSA",
				"-keystore", arquivo.getPath(), "-storetype", "PKCS12", "-storepass", SENHA_CHAVE,
				"-dname", "CN=localhost", "-validity", "2").inheritIO().start();
		if (processo.waitFor() != 0) {
			throw new IOException("keytool falhou");
		}
		KeyStore chaves = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = Files.newInputStream(arquivo.toPath())) {
			chaves.load(entrada, SENHA_CHAVE.toCharArray());
		}
		arquivo.delete();
		pasta.toFile().delete();
		KeyStore confianca = KeyStore.getInstance("PKCS12");
		confianca.load(null, null);
		confianca.setCertificateEntry("renvezo", chaves.getCertificate("renvezo"));
		try (OutputStream saida = Files.newOutputStream(CONFIANCA)) {
			confianca.store(saida, SENHA_CHAVE.toCharArray());
		}
		KeyManagerFactory fabrica = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		fabrica.init(chaves, SENHA_CHAVE.toCharArray());
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(fabrica.getKeyManagers(), null, null);
		return contexto;
	}

	private interface Rota {
		Resposta responde(HttpExchange troca) throws IOException;
	}

	private record Resposta(int status, Object corpo, String tipo) {
		Resposta(int status, Object corpo) {
			this(status, corpo, "application/json");
		}
	}

	private void trata(HttpExchange troca, Rota rota) throws IOException {
		Resposta resposta = rota.responde(troca);
		byte[] corpo = resposta.corpo() instanceof String texto ? texto.getBytes(StandardCharsets.UTF_8)
				: JSON.writeValueAsBytes(resposta.corpo());
		troca.getResponseHeaders().set("Content-Type", resposta.tipo() + "; charset=utf-8");
		troca.sendResponseHeaders(resposta.status(), corpo.length);
		troca.getResponseBody().write(corpo);
		troca.close();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> corpo(HttpExchange troca) throws IOException {
		return JSON.readValue(troca.getRequestBody(), Map.class);
	}

	private boolean autorizado(HttpExchange troca) {
		String cabecalho = troca.getRequestHeaders().getFirst("Authorization");
		return cabecalho != null && tokens.contains(cabecalho.replaceFirst("^Bearer ", ""));
	}

	private Resposta login(HttpExchange troca) throws IOException {
		Map<String, Object> pedido = corpo(troca);
		for (Map<String, Object> usuario : usuarios) {
			if (usuario.get("username").equals(pedido.get("username")) && usuario.get("password").equals(pedido.get("password"))) {
				String jwt = UUID.randomUUID().toString();
				tokens.add(jwt);
				return new Resposta(200, Map.of("sucesso", true, "jwt", jwt, "usuario", Map.of("nome", usuario.get("nome"))));
			}
		}
		return new Resposta(200, Map.of("sucesso", false, "mensagem", "Usuário ou senha inválidos"));
	}

	private Resposta candidatos(HttpExchange troca) throws IOException {
		if (!autorizado(troca)) {
			return new Resposta(401, Map.of("sucesso", false, "mensagem", "Não autorizado"));
		}
		String[] caminho = troca.getRequestURI().getPath().split("/");
		if ("POST".equals(troca.getRequestMethod()) && caminho.length == 5 && "promover".equals(caminho[4])) {
			return promover(caminho[3], corpo(troca));
		}
		Map<String, String> parametros = parametros(troca.getRequestURI().getRawQuery());
		String busca = parametros.getOrDefault("busca", "").toLowerCase();
		int pagina = Integer.parseInt(parametros.getOrDefault("pagina", "0"));
		int tamanho = Integer.parseInt(parametros.getOrDefault("tamanho", "10"));
		List<Map<String, Object>> encontrados = candidatos.stream()
				.filter(c -> c.get("nome").toString().toLowerCase().contains(busca)
						|| c.get("matricula").toString().toLowerCase().contains(busca))
				.collect(Collectors.toList());
		int totalPages = (encontrados.size() + tamanho - 1) / tamanho;
		List<Map<String, Object>> conteudo = encontrados.stream().skip((long) pagina * tamanho).limit(tamanho)
				.collect(Collectors.toList());
		return new Resposta(200, Map.of("content", conteudo, "totalPages", totalPages));
	}

	private Resposta promover(String matricula, Map<String, Object> pedido) {
		for (Map<String, Object> candidato : candidatos) {
			if (candidato.get("matricula").equals(matricula)) {
				List<?> tids = (List<?>) pedido.get("tids");
				candidato.put("epc", pedido.get("epc"));
				candidato.put("tids", tids);
				return new Resposta(200, Map.of("sucesso", true, "tagsGravadas", tids.size(),
						"mensagem", "Gravação registrada para " + candidato.get("nome")));
			}
		}
		return new Resposta(404, Map.of("sucesso", false, "mensagem", "Candidato não encontrado"));
	}

	private Resposta porEpc(HttpExchange troca) {
		String epc = troca.getRequestURI().getPath().substring("/api/colaboradores/epc/".length());
		return candidatos.stream()
				.filter(c -> epc.equalsIgnoreCase(String.valueOf(c.get("epc"))))
				.findFirst()
				.map(c -> new Resposta(200, c))
				.orElse(new Resposta(404, Map.of("mensagem", "Colaborador não encontrado")));
	}

	private Resposta ultimaVersao(HttpExchange troca) {
		return new Resposta(200, versao);
	}

	private Resposta paginaDeDownload(HttpExchange troca) {
		return new Resposta(200, "<html><body><h1>Gravador RFID " + versao.get("versionName")
				+ "</h1></body></html>", "text/html");
	}

	private static Map<String, String> parametros(String consulta) {
		Map<String, String> parametros = new HashMap<>();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				String[] chaveValor = par.split("=", 2);
				parametros.put(chaveValor[0], chaveValor.length > 1 ? URLDecoder.decode(chaveValor[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parametros;
	}
}
