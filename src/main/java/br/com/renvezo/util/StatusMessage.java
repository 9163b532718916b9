/*
 * Pairs a text with a MessageType and takes its colour from that type. The static factories cover
 * the four types, and no setter changes a message once it is built.
 */
package br.com.renvezo.util;

import br.com.renvezo.vo.MessageType;

import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;

/**
 * Represents a message to be shown in the app status bar.
 * 
 * 
 */
public class StatusMessage {

	private String text;
	private MessageType type;
	
	public static StatusMessage success(String message) {
		return new StatusMessage(message, MessageType.SUCCESS);
	}
	
	public static StatusMessage info(String message) {
		return new StatusMessage(message, MessageType.INFO);
	}
	
	public static StatusMessage warning(String message) {
		return new StatusMessage(message, MessageType.WARNING);
	}
	
	public static StatusMessage error(String message) {
		return new StatusMessage(message, MessageType.ERROR);
	}
	
	public StatusMessage(String message, MessageType type) {
		this.text = message;
		this.type = type;
	}
	
	public String getText() {
		return text;
	}
	
	public MessageType getType() {
		return type;
	}

	/**
	 * A message built with a null type throws here and in both colour methods below.
	 */
	public Color getFillColor() {
		return this.type.getFillColor();
	}
	
	public String getFillColorAsString() {
		return this.type.getFillColor().toString();
	}		

	/**
	 * Builds the Paint by turning the Color into its string form and parsing that back.
	 */
	public Paint getFillCollorAsPaint() {
		return Paint.valueOf(getFillColorAsString());
	}
}
