/*
 * Declares an empty public class with no fields or methods.
 */
package br.com.jalrizo.rfid.gravador;

public class GravadorRfidApp {
}
