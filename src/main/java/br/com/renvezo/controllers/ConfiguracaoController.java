/*
 * Backs the settings screen: initialize loads each control from AppPrefererences, then attaches
 * listeners that save every user change back and post a note through AppStatusMessager. Spring
 * manages it as a bean, so the messager is injected before JavaFX calls initialize. Serial ports
 * come from jssc. updateSerialPorts runs at start-up and from the verify button, and it restores
 * the saved port or falls back to the first one found.
 */
package br.com.renvezo.controllers;

import br.com.renvezo.app.FXMLSnip;
import br.com.renvezo.app.SnipController;
import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.services.message.status.AppStatusMessager;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

import jssc.SerialPortList;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Log4j2
@Controller
public class ConfiguracaoController implements SnipController {

	private FXMLSnip snip;

	@FXML
	private TextField txtServerAddress;

	@FXML
	private ComboBox<Integer> cmbBxPageSize;

	@FXML
	private ComboBox<String> cmbBxReaderType;

	@FXML
	private ComboBox<String> cmbBxPortName;

	@FXML
	private ComboBox<String> cmbBxTxPower;

	@FXML
	private Button btnVerifySerialPort;

	@Autowired
	private AppStatusMessager appStatusMessager;

	/**
	 * Filled only while empty, so a second initialize does not add the sizes twice.
	 */
	private ObservableList<Integer> availablePageSizes;
	
	/**
	 * Each pair is {stored value in hundredths of a dBm, dBm shown in the label}, e.g. {2500, 25}
	 * is shown as "25.0 dBm" and saved as 2500.
	 */
	private static final int[][] TX_POWER_OPTIONS = {
		{1000, 10}, {1500, 15}, {2000, 20}, {2300, 23}, {2500, 25}, {3000, 30}
	};

	public ConfiguracaoController() {
		availablePageSizes = FXCollections.observableArrayList();
	}

	@Override
	public void setNode(FXMLSnip node) {
		snip = node;
	}

	/**
	 * Finds the pair whose label equals the text; an unknown or null label maps to 2300.
	 */
	private int txPowerValueFromLabel(String label) {
		for (int[] opt : TX_POWER_OPTIONS) {
			if (formatTxPowerLabel(opt[0], opt[1]).equals(label)) {
				return opt[0];
			}
		}
		return 2300;
	}

	/**
	 * Only dBm goes into the text, so 30 gives "30.0 dBm".
	 */
	private String formatTxPowerLabel(int cdBm, int dBm) {
		return dBm + ".0 dBm";
	}

	/**
	 * A stored value missing from the table, e.g. 2200, is shown as "23.0 dBm" while the
	 * preference still holds 2200.
	 */
	private String txPowerLabelFromValue(int cdBm) {
		for (int[] opt : TX_POWER_OPTIONS) {
			if (opt[0] == cdBm) {
				return formatTxPowerLabel(opt[0], opt[1]);
			}
		}
		return "23.0 dBm";
	}

	@FXML
	public void initialize() {
		log.info("initialize");

		ObservableList<String> readerTypes = FXCollections.observableArrayList(
			"MINIPAD",
			"CHAFON"
		);
		cmbBxReaderType.setItems(readerTypes);
		// The value is set before the listener is added, so loading the saved type neither saves
		// it again nor posts a message.
		cmbBxReaderType.setValue(AppPrefererences.getReaderType());
		cmbBxReaderType.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			this.appStatusMessager.info("Tipo de leitor alterado para " + newValue);
			AppPrefererences.setReaderType(newValue);
		});

		txtServerAddress.setText(AppPrefererences.getServerAddress());
		// Saves on every keystroke. Clearing the field leaves the last non-blank address stored,
		// since setServerAddress ignores blank text.
		txtServerAddress.textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(ObservableValue<? extends String> observableValue, String s, String s2) {
	        	AppPrefererences.setServerAddress(observableValue.getValue());
	        }
	    });
		
		if(availablePageSizes.isEmpty()) {
			this.availablePageSizes.addAll(10, 15, 20, 25, 30, 35, 40, 45, 50);
		}
		
		this.cmbBxPageSize.setItems(availablePageSizes);
		this.cmbBxPageSize.setValue(AppPrefererences.getPageSize());
		this.cmbBxPageSize.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			appStatusMessager.info("Alterado a quantidade de colaborador por página de " + oldValue + " para " + newValue);
			AppPrefererences.setPageSize(newValue);
		});

		// Tx Power choices in 0.01 dBm units: label with .0 dBm, value = label (dBm) * 100
		ObservableList<String> txPowerLabels = FXCollections.observableArrayList();
		for (int[] opt : TX_POWER_OPTIONS) {
			txPowerLabels.add(formatTxPowerLabel(opt[0], opt[1]));
		}

		cmbBxTxPower.setItems(txPowerLabels);
		cmbBxTxPower.setValue(txPowerLabelFromValue(AppPrefererences.getTxPower()));
		cmbBxTxPower.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			int power = txPowerValueFromLabel(newValue);
			appStatusMessager.info("Potência alterada para " + newValue);
			AppPrefererences.setTxPower(power);
		});

		// Added before updateSerialPorts so the port it selects is saved too. A cleared selection
		// is stored as an empty string, which updateSerialPorts treats like no saved port.
		cmbBxPortName.valueProperty().addListener((observableValue, oldValue, newValue) -> {

			log.error(" observableValue: {}", observableValue);
			log.error("        oldValue: {}", oldValue);
			log.error("        newValue: {}", newValue);

			if (Objects.nonNull(newValue)) {
				AppPrefererences.setReaderIdentifier(newValue);
			} else {
				AppPrefererences.setReaderIdentifier("");
			}
		});
		
		updateSerialPorts();

		this.appStatusMessager.success("Configurações");

	}

	@FXML
	public void handleVerifySerialPorts(ActionEvent event) {
		updateSerialPorts();
	}

	/**
	 * If a port is saved, it is selected only when it is still listed; otherwise no value is set.
	 * With nothing saved, the first listed port is chosen. Any exception, e.g. from jssc, is only
	 * logged.
	 */
	private void updateSerialPorts() {

		try {

			List<String> portNames = Arrays.asList(SerialPortList.getPortNames());

			portNames.forEach(log::error);

			String portName = AppPrefererences.getReaderIdentifier();
			log.error(" portName: {}", portName);

			if(Objects.nonNull(portNames)) {
				
				cmbBxPortName.setItems(FXCollections.observableArrayList(portNames));

				if(Objects.nonNull(portName) && !portName.isEmpty()) {
					
					log.error(" portNames: {}", portNames);
					
					if (portNames.contains(portName)) {
						log.error(" set cmbBxPortName value");
						cmbBxPortName.setValue(portName);
					}
					
				} else if(!portNames.isEmpty()) {
					
					log.error(" using firstPortName");
					
					final String firstPortName = portNames.get(0);
					cmbBxPortName.setValue(firstPortName);
					
				}
			}

		} catch (Exception e) {
			log.error(" Erro ao buscar a porta serial {} ", e.getMessage());
		}
	}
}
