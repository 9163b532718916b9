/*
 * Implements RFCReader with no device behind it: every method only logs its call and returns a
 * fixed value. connect reports false, disconnect and getTxPower give 0, and gravaEpc and
 * performInventory each give a new empty ReaderResult with code 0 and no tags.
 */
package br.com.jalrizo.rfid.middleware.impinj;

import br.com.renvezo.drivers.RFCReader;
import br.com.renvezo.drivers.ReaderEventListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullReader implements RFCReader {
	private static final Logger logger = LoggerFactory.getLogger(NullReader.class);

	@Override
	public boolean connect() throws Exception {
		logger.info("connect");
		return false;
	}

	@Override
	public int disconnect() {
		logger.info("disconnect");
		return 0;
	}

	@Override
	public ReaderResult gravaEpc(String epcOrigem) {
		logger.info("gravaEpc: {}", epcOrigem);
		return new ReaderResult();
	}

	@Override
	public ReaderResult performInventory() {
		logger.info("performInventory");
		return new ReaderResult();
	}

	@Override
	public void addEventListener(ReaderEventListener readerEventListener) {
		// The listener is only logged, not kept, so it never receives any event.
		logger.info("addEventListener");
	}

	@Override
	public void setTxPower(int powerCdBm) {
		// The power value is only logged, not kept, so getTxPower still returns 0 afterwards.
		logger.info("setTxPower: {}", powerCdBm);
	}

	@Override
	public int getTxPower() {
		logger.info("getTxPower");
		return 0;
	}

}
