/*
 * Fallback listener that writes each message's type label and text to standard output.
 */
package br.com.renvezo.services.message.status;

import br.com.renvezo.util.StatusMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class receives messages from app components and handles them.
 * 
 */
public class DefaultAppStatusMessageListener implements AppStatusListener {

	Logger logger = LoggerFactory.getLogger(DefaultAppStatusMessageListener.class);
	
	@Override
	public void onAppStatusMessage(StatusMessage statusMessage) {
		// show the message on the console
		switch (statusMessage.getType()) {
		// The switch has no default branch, so a type outside these four cases prints nothing, and
		// a null type makes the switch throw a NullPointerException.
		case SUCCESS:
			System.out.println("statusMessage - SUCCESS: " + statusMessage.getText());
			break;
		case INFO:
			System.out.println("statusMessage - INFO: " + statusMessage.getText());
			break;
		case WARNING:
			System.out.println("statusMessage - WARNING: " + statusMessage.getText());
			break;
		case ERROR:
			System.out.println("statusMessage - ERROR: " + statusMessage.getText());
			break;	
		}
	}

}
