package br.com.renvezo.drivers;

/**
 * Evento emitido por um leitor para os seus {@link ReaderEventListener}.
 */
public class ReaderEvent {
}
