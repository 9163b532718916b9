/*
 * JavaFX entry point for the RFID recording app. The static block logs the OS, architecture,
 * library path and loaded native libraries once, when the class loads. init, which JavaFX runs
 * before start, loads the bundled font, creates the Spring context and loads main.fxml with Spring
 * as the controller factory. start shows that prepared tree in the window, and stop closes the
 * context so Spring beans are released at exit.
 */
package br.com.renvezo;

import br.com.renvezo.config.AppConfiguration;
import br.com.renvezo.util.NativeLibraries;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class GravadorRfid extends Application {

	private static final Logger log = LoggerFactory.getLogger(GravadorRfid.class);

	private Parent rootNode;
	
	/**
	 * Set in start from the running instance, so hostServices() returns null before start has run.
	 */
	private static HostServices hostServices;
	
	static {

		final String osName = System.getProperty("os.name");
		final String architecture = NativeLibraries.getArchitecture();
		
		// Print system environment summary for debugging
        log.debug("=== System Environment ===");
        log.debug("osName: {}", osName);
        log.debug("architecture: {}", architecture);
        log.debug("java.library.path: {}", System.getProperty("java.library.path"));
        NativeLibraries.printLoadedLibraries();

	}
	
	private AnnotationConfigApplicationContext context;
	
	public static HostServices hostServices() {
		return hostServices;
	}

	public static void main(String[] args) throws Exception {						
		launch(args);
	}

	@Override
    public void init() throws Exception {
		
		super.init();
		
		// getResource returns null when the font is absent from the classpath, which makes init
		// fail with NullPointerException.
		Font.loadFont(getClass().getResource("/fonts/impact.ttf").toExternalForm(), 15);
		
		context = new AnnotationConfigApplicationContext(AppConfiguration.class);
						
		final FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"));
		
		// Every controller the FXML asks for is taken from the Spring context, so its @Autowired
		// fields are filled.
		fxmlLoader.setControllerFactory( context::getBean );
			
		rootNode = fxmlLoader.load();
	}
	
	public void start(Stage stage) throws Exception {
		
		GravadorRfid.hostServices = this.getHostServices();
		
		stage.setTitle("Gravador Pausa Fácil");
		stage.getIcons().add(new Image("/images/icon.png"));
		
		final Scene scene = new Scene(rootNode);
		
		stage.setScene(scene);
		stage.show();
		
	}

	@Override
	public void stop() throws Exception {
		
		super.stop();
		
		context.close();
		
	}

}
