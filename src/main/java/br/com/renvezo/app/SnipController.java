/*
 * Lets FXMLSnip hand itself to its controller before the FXML is loaded.
 */
package br.com.renvezo.app;

public interface SnipController {
	
	void setNode(FXMLSnip node);
	
}
