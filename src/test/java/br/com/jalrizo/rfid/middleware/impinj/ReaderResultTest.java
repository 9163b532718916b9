/*
 * Checks that ReaderResult drops a read whose EPC equals its TID and groups the remaining reads
 * into one summary per EPC and one per TID, and joins the TIDs.
 */
package br.com.jalrizo.rfid.middleware.impinj;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReaderResultTest {

	private static final String EPC_A = "0000-0000-0000-0000-0011-0056";
	private static final String EPC_B = "0000-0000-0000-0000-0011-0057";
	private static final String TID_1 = "E280-1160-2000-71C4-A9F9-0A13";
	private static final String TID_2 = "E280-1160-2000-71C4-A9F9-0B27";

	@Test
	void descartaTagsComTidNoEpcEAgrupaPorEpcEPorTid() {
		// Five reads: three with EPC_A (TID_1 twice, TID_2 once), one with EPC_B, and one whose
		// EPC repeats TID_1.
		ArrayList<Tag> lidas = new ArrayList<>(List.of(
				new Tag(TID_1, EPC_A), new Tag(TID_1, EPC_A), new Tag(TID_2, EPC_A),
				new Tag(TID_2, EPC_B), new Tag(TID_1, TID_1)));
		ReaderResult resultado = new ReaderResult(0, lidas);

		// Only the TID-as-EPC read is dropped: 5 - 1 = 4, repeated reads kept.
		assertEquals(4, resultado.getTagsLidas().size());

		List<ResumoLeituraTag> porEpc = resultado.getTagsAgrupadasPorEpc();
		assertEquals(List.of(EPC_A, EPC_B), porEpc.stream().map(r -> r.getTag().getEpc()).toList());

		List<ResumoLeituraTag> porTid = resultado.getTagsAgrupadasPorTagId();
		assertEquals(List.of(TID_1, TID_2), porTid.stream().map(r -> r.getTag().getTid()).toList());

		// Each TID appears once, joined by ';'.
		assertEquals(TID_1 + ";" + TID_2, resultado.getTids());
	}
}
