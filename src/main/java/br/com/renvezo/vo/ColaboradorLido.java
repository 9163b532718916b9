/*
 * Lombok @Data holder for a read employee record, with helpers that format its EPC and TID list
 * for display.
 */
package br.com.renvezo.vo;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Data;

@Data
public class ColaboradorLido {
	private Long id;
	private String matricula;
	private String nome;
	private String codigoSetor;
	private String nomeSetor;
	private String epc;
	private String turno;
	private List<String> tids = new ArrayList<>();
	
	public String getRawEpc() {
		// Removes spaces, colons and hyphens, so "AB:CD-01 23" becomes "ABCD0123". A null epc
		// throws.
		return epc.replaceAll("[ :-]", "");
	}	
	
	public String getTidsString() {
		return tids.stream().collect(Collectors.joining(", "));
	}
	
	public String getNumOfTids () {
		// Returns the TID count as text, for example "3".
		return "" + tids.size();
	}
}
