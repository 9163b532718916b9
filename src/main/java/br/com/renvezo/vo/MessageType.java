/*
 * Four severity levels, each bound to the fill colour that StatusMessage exposes, with WARNING
 * using a custom RGB value.
 */
package br.com.renvezo.vo;

import javafx.scene.paint.Color;

public enum MessageType {

	SUCCESS(Color.GREEN), 
	INFO(Color.BLUE), 
	WARNING(Color.rgb(237,124,48)),
	ERROR(Color.RED);
	
	private Color fillColor;
	
	MessageType(Color fillColor) {
		this.fillColor = fillColor;
	}
	
	public Color getFillColor() {
		return fillColor;
	}
}
