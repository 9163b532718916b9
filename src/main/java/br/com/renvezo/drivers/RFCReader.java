/*
 * Common contract for reader adapters: connecting, writing an EPC, running an inventory and
 * setting transmit power in cdBm. Results come back as ReaderResult.
 */
package br.com.renvezo.drivers;

import br.com.jalrizo.rfid.middleware.impinj.ReaderResult;

public interface RFCReader {
    public boolean connect() throws Exception;

    public int disconnect();

    public ReaderResult gravaEpc( String epc );

    public ReaderResult performInventory();

    public void addEventListener( ReaderEventListener listener );

    public void setTxPower( int powerCdBm );

    public int getTxPower();
}
