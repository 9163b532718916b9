/*
 * Fluent builder for JavaFX Alert dialogs. A chain starts with owner() or title(), may add
 * appModal(), and then ends with one of the four type methods, which returns an Alert that is
 * configured but not yet shown. Unless those calls change them, the title is empty, there is no
 * owner, and the modality is NONE.
 */
package br.com.renvezo.util;

import javafx.scene.control.Alert;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class Alerts {
	
    private String title = "";
    private Stage owner = null;
    private Modality modality = Modality.NONE;
    
	public static Alerts owner(final Stage owner) {
		Alerts a = new Alerts();
		a.setOwner(owner);
		// The owner's title is copied once at this point, so later changes to the stage title do
		// not reach the alert, and a null owner throws here.
		a.setTitle(owner.getTitle());
		return a;
	}
	
	public static Alerts title(final String title) {
		Alerts a = new Alerts();
		a.setTitle(title);
		return a;
	}

    public Alerts appModal() {
    	setModality(Modality.APPLICATION_MODAL);
    	return this;
    }
	
    private void setModality(Modality modality) {
    	this.modality = modality;
    }
    
	private void setOwner(Stage owner) {
    	this.owner = owner;
    }
    
    private void setTitle(String title) {
    	this.title = title;
    }
    
    public Alert error(String headerText, String contentText) {
    	return createAlert(Alert.AlertType.ERROR, headerText, contentText);
    }
    
    public Alert confirmation(String headerText, String contentText) {
    	return createAlert(Alert.AlertType.CONFIRMATION, headerText, contentText);
    }
    
    public Alert information(String headerText, String contentText) {
    	return createAlert(Alert.AlertType.INFORMATION, headerText, contentText);
    }
    
    public Alert warning(String headerText, String contentText) {
    	return createAlert(Alert.AlertType.WARNING, headerText, contentText);
    }
	
    
    private Alert createAlert(Alert.AlertType type, String headerText, String contentText) {
    	// Each call builds a new Alert, so one configured builder can produce several dialogs.
    	Alert alert = new Alert(type);
    	alert.setTitle(title);
    	alert.setHeaderText(headerText);
    	// initOwner and initModality only take effect before the dialog is first shown, which is
    	// why they are set here, while it is still being built.
    	alert.initOwner(owner);
    	alert.initModality(modality);  
    	// Using the preferred size as the minimum height keeps the pane from shrinking below its
    	// content, so long content text is not cut off.
    	alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE); 
    	alert.setContentText(contentText);
    	return alert;
    }
}
