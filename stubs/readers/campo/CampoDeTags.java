/*
 * STAND-IN (não é código do produto): o campo de visão da antena dos leitores
 * simulados em stubs/readers (Minipad/RS500 e Chafon). As tags são um arquivo
 * texto indicado pela variável de ambiente RFID_TAGS, uma tag por linha:
 * "EPC TID" em hexadecimal. Sem variável ou sem arquivo, não há tags no campo.
 */
package campo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class CampoDeTags {

	private CampoDeTags() {
	}

	/** Lê o arquivo de novo a cada inventário: cada tag é {epc, tid}. */
	public static synchronized List<String[]> le() {
		Path arquivo = arquivo();
		if (arquivo == null || !Files.exists(arquivo)) {
			return new ArrayList<>();
		}
		return linhas(arquivo).stream()
				.map(String::trim)
				.filter(linha -> !linha.isEmpty())
				.map(linha -> linha.toUpperCase().split("\\s+"))
				.map(partes -> new String[] { partes[0], partes.length > 1 ? partes[1] : "" })
				.collect(Collectors.toList());
	}

	/** Grava o EPC em todas as tags do campo; os TIDs não mudam. */
	public static synchronized List<String[]> gravaEpc(String epcHex) {
		List<String[]> tags = le();
		tags.forEach(tag -> tag[0] = epcHex.toUpperCase());
		if (!tags.isEmpty()) {
			String conteudo = tags.stream().map(tag -> tag[0] + " " + tag[1]).collect(Collectors.joining("\n", "", "\n"));
			try {
				Files.writeString(arquivo(), conteudo, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return tags;
	}

	private static Path arquivo() {
		String nome = System.getenv("RFID_TAGS");
		return nome == null || nome.isBlank() ? null : Path.of(nome);
	}

	private static List<String> linhas(Path arquivo) {
		try {
			return Files.readAllLines(arquivo, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
