/*
 * Lets a JavaFX table copy its selected cells as text: the key handler calls
 * copySelectionToClipboard, which sorts positions into screen order, joins their values and
 * replaces the system clipboard contents.
 */
package br.com.renvezo.util;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;

public class TableUtils {

	/**
	 * SHORTCUT_DOWN is the platform's shortcut key, Ctrl or Command on macOS, so one combination
	 * covers both.
	 */
	private static final KeyCombination COPIAR = new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN);

	/**
	 * Ctrl+C copia as células selecionadas da tabela para a área de
	 * transferência: tab entre as células de uma linha, quebra entre linhas.
	 */
	public static void installCopyPasteHandler(TableView<?> table) {
		// setOnKeyPressed replaces any key handler set earlier on this table.
		table.setOnKeyPressed(event -> {
			if (COPIAR.match(event)) {
				copySelectionToClipboard(table);
				event.consume();
			}
		});
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void copySelectionToClipboard(TableView<?> table) {
		// Selected cells come in selection order; sorting by row, then visible column, follows the
		// screen, e.g. (1,c3),(0,c2),(0,c3) become (0,c2),(0,c3),(1,c3).
		List<TablePosition> posicoes = table.getSelectionModel().getSelectedCells().stream()
				.sorted((a, b) -> a.getRow() != b.getRow() ? a.getRow() - b.getRow()
						: table.getVisibleLeafIndex(a.getTableColumn()) - table.getVisibleLeafIndex(b.getTableColumn()))
				.collect(Collectors.toList());
		StringBuilder texto = new StringBuilder();
		int linhaAnterior = -1;
		for (TablePosition posicao : posicoes) {
			// A separator goes before each cell but the first: tab within a row, newline when the
			// row changes.
			if (linhaAnterior != -1) {
				texto.append(posicao.getRow() == linhaAnterior ? '\t' : '\n');
			}
			Object valor = posicao.getTableColumn().getCellData(posicao.getRow());
			// Null cell data becomes an empty string, keeping the tab count per row.
			texto.append(valor == null ? "" : valor.toString());
			linhaAnterior = posicao.getRow();
		}
		ClipboardContent conteudo = new ClipboardContent();
		conteudo.putString(texto.toString());
		Clipboard.getSystemClipboard().setContent(conteudo);
	}
}
