/*
 * Callback for reader events, registered through RFCReader.addEventListener.
 */
package br.com.renvezo.drivers;

public interface ReaderEventListener {
    public void readerEvent(ReaderEvent readerEvent);
}
