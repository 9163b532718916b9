/*
 * Drives the employee screen against the test server and the file-backed tag field: paged search,
 * writing an employee's EPC to two tags and registering it, error EPCs on a wrong tag count,
 * server refusal or a differing read-back, reader failure, login and port guards, label printing
 * to an in-memory default printer, and restoring column width and order. Helpers find a row's
 * button by matrícula and tooltip, fire it, and wait for the row's write-* style class.
 */
package br.com.renvezo.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.renvezo.ProgramaEmTeste;
import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.domain.Funcionario;
import br.com.renvezo.services.AuthService;
import br.com.renvezo.services.ColaboradorHttpService;
import br.com.jalrizo.rfid.middleware.impinj.NullReader;
import br.com.jalrizo.rfid.middleware.impinj.ReaderResult;
import br.com.jalrizo.rfid.middleware.impinj.Tag;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Pagination;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.AttributeSet;

import org.junit.jupiter.api.Test;

class FuncionariosControllerTest extends ProgramaEmTeste {

	private static final String TID_1 = "E2801160200071C4A9F90A13";
	private static final String TID_2 = "E2801160200071C4A9F90B27";
	private static final String TID_3 = "E2801160200071C4A9F90C31";
	/**
	 * EPC written for matrícula 110057: the matrícula at the end of 24 zero-padded digits.
	 */
	private static final String EPC_MARIANA = "000000000000000000110057";
	/**
	 * Error EPCs: 01 for a wrong tag count or differing read-back, 02 for a server refusal, as the
	 * tests below show.
	 */
	private static final String ERRO_01 = "E00000000000000000000001";
	private static final String ERRO_02 = "E00000000000000000000002";

	FuncionariosControllerTest() {
		// A non-empty port enables Gravar; semLoginOuSemPortaNaoGrava shows an empty one disables
		// it.
		super("MINIPAD", "/dev/null");
	}

	private static TableView<Funcionario> tabela() {
		return node("tblVwFuncionarios");
	}

	/**
	 * Rows are cleared first so the waits only pass on results of this search.
	 */
	private static void busca(String termo) throws Exception {
		naFx(() -> {
			tabela().getItems().clear();
			ProgramaEmTeste.<TextField>node("txtTerm").setText(termo);
			controller(FuncionariosController.class).handleFind();
		});
	}

	/** O botão (Gravar ou Imprimir) da linha do candidato buscado pela matrícula. */
	private static Button botao(String matricula, String acao) throws Exception {
		busca(matricula);
		// Results arrive later and button cells exist only after layout, so poll until the
		// matching button shows up.
		esperaAte(() -> !tabela().getItems().isEmpty() && botaoNaTabela(matricula, acao) != null);
		return naFx(() -> botaoNaTabela(matricula, acao));
	}

	private static Button botaoNaTabela(String matricula, String acao) {
		// Rows are matched by their item's matrícula, not by index, so row order doesn't matter.
		for (Node node : tabela().lookupAll(".button")) {
			Button botao = (Button) node;
			Funcionario funcionario = (Funcionario) linhaDe(botao).getItem();
			// Trimmed so surrounding spaces in the item's matrícula still match; cells of empty
			// rows have null items and are skipped.
			if (funcionario != null && funcionario.getMatricula().trim().equals(matricula)
					&& botao.getTooltip().getText().equals(acao)) {
				return botao;
			}
		}
		return null;
	}

	private static TableRow<?> linhaDe(Node node) {
		Node pai = node;
		// Walks up the parents to the enclosing TableRow; the node must lie inside one.
		while (!(pai instanceof TableRow)) {
			pai = pai.getParent();
		}
		return (TableRow<?>) pai;
	}

	/** Clica em Gravar e devolve o estado em que a linha termina. */
	private static String grava(String matricula) throws Exception {
		Button gravar = botao(matricula, "Gravar");
		// The row is taken right after firing, on the FX thread, so the later style checks look at
		// that row.
		Node linha = naFx(() -> {
			gravar.fire();
			return linhaDe(gravar);
		});
		// The outcome is shown as a style class starting with write-: success, warning or error.
		esperaAte(() -> linha.getStyleClass().stream().anyMatch(estilo -> estilo.startsWith("write-")));
		// The base row class stays, so the outcome class was added, not swapped in.
		assertTrue(naFx(() -> linha.getStyleClass().contains("table-row-cell")));
		return naFx(() -> linha.getStyleClass().stream().filter(estilo -> estilo.startsWith("write-")).findFirst().get());
	}

	@Test
	void buscaPaginadaComOTamanhoDaConfiguracao() throws Exception {
		// Without login the search only sets a status message.
		busca("");
		assertEquals("Faça login para buscar colaboradores", status());

		AuthService.login("operador", "pausa123");
		AppPrefererences.setPageSize(5);
		busca("");
		Pagination paginacao = node("pgntnFuncionarios");
		// At 5 per page, 3 pages with 4 rows on the last mean 14 records: 5 + 5 + 4.
		esperaAte(() -> paginacao.getPageCount() == 3 && tabela().getItems().size() == 5);

		naFx(() -> paginacao.setCurrentPageIndex(2));
		// Index 2 is the third page, whose first row is matrícula 110066.
		esperaAte(() -> tabela().getItems().size() == 4 && "110066".equals(tabela().getItems().get(0).getMatricula()));
	}

	@Test
	void gravaOEpcDaMatriculaNasDuasTagsERegistraNoServidor() throws Exception {
		AuthService.login("operador", "pausa123");
		// Two tags in the field, the count a successful write needs.
		campo(TID_1, TID_2);

		// Success writes Mariana's EPC to both tags, and the server then finds her by that EPC.
		assertEquals("write-success", grava("110057"));
		assertEquals(List.of(EPC_MARIANA, EPC_MARIANA), epcsNoCampo());
		assertEquals("Gravação registrada para Mariana Souza", status());
		assertEquals("Mariana Souza", new ColaboradorHttpService().findByEpc(EPC_MARIANA).getNome());
	}

	@Test
	void quantidadeErradaDeTagsGravaOEpcDeErro01() throws Exception {
		AuthService.login("operador", "pausa123");

		// One tag is too few; the status gives the count found and the tag present still gets
		// ERRO_01.
		campo(TID_1);
		assertEquals("write-warning", grava("110057"));
		assertEquals(List.of(ERRO_01), epcsNoCampo());
		assertTrue(status().startsWith("Poucas tags no campo de visão, encontrado: 1"), status());

		// Three tags are too many; all three get ERRO_01.
		campo(TID_1, TID_2, TID_3);
		assertEquals("write-warning", grava("110057"));
		assertEquals(List.of(ERRO_01, ERRO_01, ERRO_01), epcsNoCampo());
		assertTrue(status().startsWith("Muitas tags no campo de visão, encontrado: 3"), status());
	}

	@Test
	void recusaDoServidorGravaOEpcDeErro02() throws Exception {
		AuthService.login("operador", "pausa123");
		campo(TID_1, TID_2);

		// The server refuses 110068 with 'Candidato não encontrado', so both tags get ERRO_02.
		assertEquals("write-warning", grava("110068"));
		assertEquals(List.of(ERRO_02, ERRO_02), epcsNoCampo());
		assertEquals("Candidato não encontrado", status());
	}

	@Test
	void verificacaoDivergenteGravaOEpcDeErro01() throws Exception {
		AuthService.login("operador", "pausa123");
		List<String> gravados = new ArrayList<>();
		botao("110057", "Gravar");
		// botao first waits for the row to load; then the controller's reader field is swapped for
		// one that records written EPCs.
		controller(FuncionariosController.class).reader = new NullReader() {
			@Override
			public ReaderResult performInventory() {
				// Inventory reports two tags, passing the count check.
				return new ReaderResult(0, new ArrayList<>(List.of(new Tag("T1", "0000"), new Tag("T2", "0000"))));
			}

			@Override
			public ReaderResult gravaEpc(String epc) {
				gravados.add(epc);
				// The read-back shows the new EPC on T1 only, so it differs from what was written.
				return new ReaderResult(0, new ArrayList<>(List.of(new Tag("T1", epc), new Tag("T2", "0000"))));
			}
		};

		assertEquals("write-error", grava("110057"));
		// Mariana's EPC is written first, then, after the differing read-back, ERRO_01 in dashed
		// form.
		assertEquals(List.of(EPC_MARIANA, "E000-0000-0000-0000-0000-0001"), gravados);
		assertEquals("Erro ao gravar Tag's, REGRAVE!", status());
	}

	@Test
	void erroDoLeitorMarcaALinhaSemGravar() throws Exception {
		AuthService.login("operador", "pausa123");
		// A directory where the field file was makes the reader fail, giving the reader-error
		// path.
		Files.delete(ProgramaEmTeste.CAMPO);
		Files.createDirectory(ProgramaEmTeste.CAMPO);
		try {
			assertEquals("write-error", grava("110057"));
			assertEquals("Erro ao comunicar-se com o leitor!", status());
		} finally {
			// Removed in finally; the next setup's campo() creates the file again.
			Files.delete(ProgramaEmTeste.CAMPO);
		}
	}

	@Test
	void semLoginOuSemPortaNaoGrava() throws Exception {
		campo(TID_1, TID_2);
		AuthService.login("operador", "pausa123");
		// The button is found while logged in and fired after logout: the login check happens at
		// click time, nothing is written, and both tags keep the zero EPC.
		Button gravar = botao("110057", "Gravar");
		AuthService.logout();
		naFx(() -> gravar.fire());
		assertEquals("Faça login para gravar tags", status());
		assertEquals(List.of("000000000000000000000000", "000000000000000000000000"), epcsNoCampo());

		AuthService.login("operador", "pausa123");
		// With no port saved, reloading the screen renders Gravar disabled.
		AppPrefererences.setReaderIdentifier("");
		naFx(() -> controller(MainController.class).showFuncionarios());
		assertTrue(botao("110057", "Gravar").isDisabled());
	}

	@Test
	void imprimeAEtiquetaPreenchidaNaImpressoraPadrao() throws Exception {
		ByteArrayOutputStream impresso = new ByteArrayOutputStream();
		PrintService impressora = impressoraQueGuardaEm(impresso);
		// Registers a lookup whose default printer is the in-memory one, so the printed bytes end
		// up in impresso.
		PrintServiceLookup.registerServiceProvider(new PrintServiceLookup() {
			@Override
			public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
				return new PrintService[] { impressora };
			}

			@Override
			public PrintService[] getPrintServices() {
				return new PrintService[] { impressora };
			}

			@Override
			public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
				return new MultiDocPrintService[0];
			}

			@Override
			public PrintService getDefaultPrintService() {
				return impressora;
			}
		});
		AuthService.login("operador", "pausa123");

		Button imprimir = botao("110057", "Imprimir");
		naFx(() -> imprimir.fire());

		// Four lines, matrícula, name, sector code and name, then EPC, compared byte for byte as
		// UTF-8.
		String etiqueta = "Matrícula: 110057\nNome: Mariana Souza\nSetor: 10 - Produção\nEPC: " + EPC_MARIANA + "\n";
		assertArrayEquals(etiqueta.getBytes(StandardCharsets.UTF_8), impresso.toByteArray());
		// The expected status ends with a space.
		assertEquals("Etiqueta impressa com sucesso! ", status());
	}

	private static PrintService impressoraQueGuardaEm(ByteArrayOutputStream impresso) {
		// One-element array so the job proxy can return the printer created after it.
		PrintService[] impressora = new PrintService[1];
		DocPrintJob trabalho = (DocPrintJob) Proxy.newProxyInstance(DocPrintJob.class.getClassLoader(),
				new Class<?>[] { DocPrintJob.class }, (proxy, metodo, args) -> {
					if (metodo.getName().equals("print")) {
						// The document's print data is cast to byte[], the form the label is sent
						// in.
						impresso.write((byte[]) ((Doc) args[0]).getPrintData());
					}
					return metodo.getName().equals("getPrintService") ? impressora[0] : null;
				});
		impressora[0] = (PrintService) Proxy.newProxyInstance(PrintService.class.getClassLoader(),
				new Class<?>[] { PrintService.class }, (proxy, metodo, args) -> switch (metodo.getName()) {
					case "createPrintJob" -> trabalho;
					case "getName" -> "etiquetas";
					// A fixed hash and identity equality keep comparisons of this proxy
					// consistent; other methods return null.
					case "hashCode" -> 1;
					case "equals" -> proxy == args[0];
					default -> null;
				});
		return impressora[0];
	}

	@Test
	void lembraALarguraEAOrdemDasColunas() throws Exception {
		naFx(() -> {
			TableView<Funcionario> tabela = tabela();
			List<TableColumn<Funcionario, ?>> colunas = new ArrayList<>(tabela.getColumns());
			// Widens the second column to 333 and moves it to the front.
			colunas.get(1).setPrefWidth(333);
			colunas.add(0, colunas.remove(1));
			tabela.getColumns().setAll(colunas);
		});
		// Wait until layout applies the width before reloading.
		esperaAte(() -> tabela().getColumns().get(0).getWidth() == 333);

		// Reloading builds a new table, which must restore the saved order and width.
		naFx(() -> controller(MainController.class).showFuncionarios());
		TableView<Funcionario> recarregada = tabela();
		assertEquals(List.of("tblClmnNome", "tblClmnId", "tblClmnSetorCodigo", "tblClmnSetorNome", "tblClmnOpcoes"),
				recarregada.getColumns().stream().map(TableColumn::getId).toList());
		assertEquals(333, recarregada.getColumns().get(0).getPrefWidth());
	}
}
