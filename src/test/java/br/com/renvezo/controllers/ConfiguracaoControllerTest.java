/*
 * Checks that values set on the configuration screen land in AppPrefererences with no save step in
 * the test, and that a later scan goes through the reader the factory builds from the saved type,
 * carrying the saved power.
 */
package br.com.renvezo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import br.com.renvezo.ProgramaEmTeste;
import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.drivers.RFCReader;
import br.com.renvezo.drivers.ReaderFactory;
import br.com.renvezo.drivers.adapters.ChafonReaderAdapter;
import br.com.renvezo.vo.ColaboradorLido;

import java.util.Arrays;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import jssc.SerialPortList;

import org.junit.jupiter.api.Test;

class ConfiguracaoControllerTest extends ProgramaEmTeste {

	ConfiguracaoControllerTest() {
		super("MINIPAD", "");
	}

	@Test
	void salvaAsConfiguracoesQueOLeitorEABuscaUsam() throws Exception {
		String servidor = "https://localhost:" + ProgramaEmTeste.servidor.portaHttps();
		naFx(() -> {
			controller(MainController.class).showConfiguracao();
			// Fills the port combo from jssc's serial port list; the first assertion compares the
			// two.
			controller(ConfiguracaoController.class).handleVerifySerialPorts(null);
			ProgramaEmTeste.<TextField>node("txtServerAddress").setText(servidor);
			ProgramaEmTeste.<ComboBox<String>>node("cmbBxReaderType").setValue("CHAFON");
			ProgramaEmTeste.<ComboBox<String>>node("cmbBxPortName").setValue("/dev/null");
			ProgramaEmTeste.<ComboBox<Integer>>node("cmbBxPageSize").setValue(20);
			ProgramaEmTeste.<ComboBox<String>>node("cmbBxTxPower").setValue("20.0 dBm");
		});
		assertEquals(Arrays.asList(SerialPortList.getPortNames()),
				ProgramaEmTeste.<ComboBox<String>>node("cmbBxPortName").getItems());
		// The saved server address gains a trailing slash.
		assertEquals(servidor + "/", AppPrefererences.getServerAddress());
		assertEquals("CHAFON", AppPrefererences.getReaderType());
		assertEquals("/dev/null", AppPrefererences.getReaderIdentifier());
		assertEquals(20, AppPrefererences.getPageSize());
		// '20.0 dBm' is stored as 2000, the dBm value times 100.
		assertEquals(2000, AppPrefererences.getTxPower());

		// One tag in the field so the scan produces exactly one row, which the wait counts.
		campo("E2801160200071C4A9F90A13");
		naFx(() -> {
			controller(MainController.class).showLeitura();
			controller(LeituraController.class).handleScan();
		});
		esperaAte(() -> ProgramaEmTeste.<TableView<ColaboradorLido>>node("tblVwLeituras").getItems().size() == 1);
		// The factory's reader for the saved type is the adapter class and reports the saved power
		// 2000.
		RFCReader leitor = ReaderFactory.getReader(AppPrefererences.getReaderType());
		assertInstanceOf(ChafonReaderAdapter.class, leitor);
		assertEquals(2000, leitor.getTxPower());
	}
}
