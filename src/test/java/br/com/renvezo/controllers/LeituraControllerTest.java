/*
 * Reads the tag field on the reading screen with a CHAFON-type reader, checking grouping by EPC,
 * server lookup only after login, the clear action that zeroes every tag, and Ctrl+C copying of
 * selected cells.
 */
package br.com.renvezo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.renvezo.ProgramaEmTeste;
import br.com.renvezo.services.AuthService;
import br.com.renvezo.vo.ColaboradorLido;

import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LeituraControllerTest extends ProgramaEmTeste {

	/**
	 * EPC of Carlos, matrícula 110056.
	 */
	private static final String EPC_CARLOS = "000000000000000001110056";
	private static final String ZERO = "000000000000000000000000";

	LeituraControllerTest() {
		super("CHAFON", "");
	}

	/**
	 * Before each test: two tags with Carlos's EPC and one with the zero EPC, then the reading
	 * screen.
	 */
	@BeforeEach
	void preparaOCampo() throws Exception {
		Files.writeString(ProgramaEmTeste.CAMPO, EPC_CARLOS + " E2801160200071C4A9F90A13\n"
				+ EPC_CARLOS + " E2801160200071C4A9F90B27\n" + ZERO + " E2801160200071C4A9F90C31\n");
		naFx(() -> controller(MainController.class).showLeitura());
	}

	private static TableView<ColaboradorLido> tabela() {
		return node("tblVwLeituras");
	}

	private static List<ColaboradorLido> le() throws Exception {
		naFx(() -> {
			tabela().getItems().clear();
			controller(LeituraController.class).handleScan();
		});
		// Done when rows have EPC text and the Ler button is enabled again, meaning the scan
		// finished.
		esperaAte(() -> !tabela().getItems().isEmpty() && !tabela().getItems().get(0).getEpc().isEmpty()
				&& !ProgramaEmTeste.<Button>node("btnLer").isDisabled());
		// Sorted by EPC because row order isn't fixed; the zero EPC comes first.
		return naFx(() -> tabela().getItems().stream().sorted(Comparator.comparing(ColaboradorLido::getEpc)).toList());
	}

	@Test
	void leAsTagsAgrupadasPorEpcEComLoginCompletaComOServidor() throws Exception {
		List<ColaboradorLido> semLogin = le();
		// Three tags, two distinct EPCs: two rows.
		assertEquals(2, semLogin.size());
		assertEquals("Tag's encontradas. Faça login para ver dados dos colaboradores.", status());
		// Without login no names are filled.
		assertNull(semLogin.get(1).getNome());

		AuthService.login("operador", "pausa123");
		// Logged in, a second scan fills names from the server.
		naFx(() -> controller(LeituraController.class).handleScan());
		esperaAte(() -> tabela().getItems().stream().anyMatch(lido -> lido.getNome() != null));
		List<ColaboradorLido> lidos = naFx(() -> tabela().getItems().stream()
				.sorted(Comparator.comparing(ColaboradorLido::getEpc)).toList());
		// EPCs and TIDs are shown in dashed groups of four characters.
		assertEquals("0000-0000-0000-0000-0000-0000", lidos.get(0).getEpc());
		assertNull(lidos.get(0).getNome());
		// numOfTids is a string: one tag holds the zero EPC.
		assertEquals("1", lidos.get(0).getNumOfTids());
		ColaboradorLido carlos = lidos.get(1);
		assertEquals("0000-0000-0000-0000-0111-0056", carlos.getEpc());
		// A group's TIDs are joined with ', '.
		assertEquals("E280-1160-2000-71C4-A9F9-0A13, E280-1160-2000-71C4-A9F9-0B27", carlos.getTidsString());
		assertEquals("110056", carlos.getMatricula());
		assertEquals("Carlos Eduardo Lima", carlos.getNome());
		assertEquals("Produção", carlos.getNomeSetor());
	}

	@Test
	void limparGravaOEpcZeroELeDeNovo() throws Exception {
		// Clear writes the zero EPC to all three tags and scans again: one row counting 3 TIDs.
		naFx(() -> controller(LeituraController.class).handleClear());
		esperaAte(() -> tabela().getItems().size() == 1);
		assertEquals(List.of(ZERO, ZERO, ZERO), epcsNoCampo());
		assertEquals("3", naFx(() -> tabela().getItems().get(0).getNumOfTids()));
	}

	@Test
	void ctrlCCopiaAsCelulasSelecionadas() throws Exception {
		le();
		String copiado = naFx(() -> {
			TableView<ColaboradorLido> tabela = tabela();
			tabela.getSelectionModel().clearSelection();
			// Finds which row holds the zero EPC, since the table isn't sorted.
			int linhaZero = tabela.getItems().get(0).getEpc().startsWith("0000-0000-0000-0000-0000") ? 0 : 1;
			// Columns 2 and 3 of the zero row and column 3 of the other row are selected.
			tabela.getSelectionModel().select(linhaZero, tabela.getColumns().get(2));
			tabela.getSelectionModel().select(linhaZero, tabela.getColumns().get(3));
			tabela.getSelectionModel().select(1 - linhaZero, tabela.getColumns().get(3));
			// KEY_PRESSED with C and control down; the flags are shift, control, alt, meta.
			Event.fireEvent(tabela, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, true, false, false));
			return Clipboard.getSystemClipboard().getString();
		});
		// Zero row: EPC tab count 1; newline; other row: count 2.
		assertEquals("0000-0000-0000-0000-0000-0000\t1\n2", copiado);
	}
}
