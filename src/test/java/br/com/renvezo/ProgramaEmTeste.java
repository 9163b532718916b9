package br.com.renvezo;

import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.services.AuthService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.context.ApplicationContext;

import servidor.ServidorRenveZo;

/**
 * Inicia o programa antes de cada teste como o GravadorRfid o faz (contexto
 * Spring, main.fxml, a janela), com o stand-in do servidor em portas livres e o
 * seu certificado no trust store, as Preferences da raiz dos testes e o campo
 * de tags do arquivo RFID_TAGS.
 */
public abstract class ProgramaEmTeste {

	/**
	 * RFID_TAGS must be set, because Path.of throws on null when the class loads. Each line of the
	 * file is an EPC, a space and a TID.
	 */
	public static final Path CAMPO = Path.of(System.getenv("RFID_TAGS"));

	public static ServidorRenveZo servidor;
	private static GravadorRfid programa;
	private static ApplicationContext context;
	private static Stage stage;

	private final String tipoLeitor;
	private final String porta;

	protected ProgramaEmTeste(String tipoLeitor, String porta) {
		this.tipoLeitor = tipoLeitor;
		this.porta = porta;
	}

	@BeforeEach
	protected void inicia() throws Exception {
		try {
			// The FX toolkit starts only once per JVM. Later tests get IllegalStateException here,
			// which is ignored.
			Platform.startup(() -> { });
			// Keeps the toolkit alive after a test closes its last window, so the next test can
			// open a new one.
			Platform.setImplicitExit(false);
		} catch (IllegalStateException jaIniciada) {
		}
		// Clears the preferences left by the previous test before new ones are written.
		Preferences.userNodeForPackage(GravadorRfid.class).clear();
		servidor = new ServidorRenveZo(Path.of("stubs/server/dados.json"));
		// Ports are read back through portaHttps and portaHttp, never fixed.
		servidor.inicia(0, 0);
		// Set before the program starts, because Certifications reloads the trust store from these
		// properties.
		System.setProperty("javax.net.ssl.trustStore", ServidorRenveZo.CONFIANCA.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", ServidorRenveZo.SENHA_CHAVE);
		AppPrefererences.setServerAddress("localhost:" + servidor.portaHttps());
		Preferences.userNodeForPackage(GravadorRfid.class).put("siteApps", "http://localhost:" + servidor.portaHttp());
		AppPrefererences.setReaderType(tipoLeitor);
		AppPrefererences.setReaderIdentifier(porta);
		// Every test starts with an empty tag field.
		campo();
		programa = new GravadorRfid();
		programa.init();
		// start must run on the FX thread.
		naFx(() -> {
			stage = new Stage();
			programa.start(stage);
		});
		// The program keeps its Spring context in a private field named context, so it is read by
		// reflection. Renaming that field breaks every test.
		var campoContext = GravadorRfid.class.getDeclaredField("context");
		campoContext.setAccessible(true);
		context = (ApplicationContext) campoContext.get(programa);
	}

	@AfterEach
	protected void para() throws Exception {
		// Logs out first so no session reaches the next test. The server stops last, after the
		// program.
		AuthService.logout();
		naFx(() -> stage.close());
		programa.stop();
		servidor.para();
	}

	public static <T> T controller(Class<T> tipo) {
		return context.getBean(tipo);
	}

	public static Stage janela() {
		return stage;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(String id) {
		return (T) stage.getScene().getRoot().lookup("#" + id);
	}

	public static String status() throws Exception {
		return naFx(() -> ProgramaEmTeste.<Label>node("lblStatusMessage").getText());
	}

	/**
	 * Runs the action directly on the FX thread, because waiting there on runLater would never
	 * finish.
	 */
	public static <T> T naFx(Callable<T> acao) throws Exception {
		if (Platform.isFxApplicationThread()) {
			return acao.call();
		}
		CompletableFuture<T> resultado = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				resultado.complete(acao.call());
			} catch (Throwable e) {
				// An exception from the action reaches the caller wrapped in ExecutionException.
				resultado.completeExceptionally(e);
			}
		});
		// After 10 s this throws TimeoutException.
		return resultado.get(10, TimeUnit.SECONDS);
	}

	/** Uma ação sem resultado para {@link #naFx(Acao)}. */
	public interface Acao {
		void executa() throws Exception;
	}

	public static void naFx(Acao acao) throws Exception {
		naFx(() -> {
			acao.executa();
			return null;
		});
	}

	/** Espera, por até 10 s, a condição ficar verdadeira na thread do JavaFX. */
	public static void esperaAte(BooleanSupplier condicao) throws Exception {
		long limite = System.currentTimeMillis() + 10_000;
		// The condition is checked on the FX thread, polling every 50 ms.
		while (!naFx(condicao::getAsBoolean)) {
			if (System.currentTimeMillis() > limite) {
				throw new AssertionError("a condição não foi atingida em 10 s");
			}
			Thread.sleep(50);
		}
	}

	/** Põe no campo do leitor as tags dadas por TID, todas com EPC zero. */
	public static void campo(String... tids) throws Exception {
		// Overwrites the file, leaving it empty when no TID is given. For example, campo("T1")
		// writes 24 zeros, a space, T1 and a newline.
		Files.writeString(CAMPO, List.of(tids).stream()
				.map(tid -> "000000000000000000000000 " + tid + "\n")
				.collect(Collectors.joining()), StandardCharsets.UTF_8);
	}

	/** Os EPCs das tags do campo, na ordem do arquivo. */
	public static List<String> epcsNoCampo() throws Exception {
		// Takes the text before the first space of each line.
		return Files.readAllLines(CAMPO).stream().map(linha -> linha.split(" ")[0]).collect(Collectors.toList());
	}
}
