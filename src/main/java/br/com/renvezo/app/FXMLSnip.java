/*
 * Loads one FXML view bound to a supplied controller instance and places it at the center of the
 * given BorderPane.
 */
package br.com.renvezo.app;

import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;

public class FXMLSnip {

	private final BorderPane root;

	public FXMLSnip(final SnipController controller, URL fxml, BorderPane root) {

		this.root = root;

		FXMLLoader loader = new FXMLLoader(fxml);

		try {

			loader.setControllerFactory(aClass -> controller);
			// Done before load so the controller already holds this snip when its initialize
			// method runs.
			controller.setNode(this);

			final Parent content = loader.load();
			
			root.setCenter(content);
			
		} catch (IOException e) {
			throw new RuntimeException("Failed to load FXML: " + fxml, e);
		}
	}

	public BorderPane getRoot() {
		return root;
	}

}
