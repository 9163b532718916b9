/*
 * Holds one recording entry: an EPC kept in the masked form 0000-0000-0000-0000-0000-0000, a date,
 * a recorded flag, and an error code with its message. Both create factories strip every non-hex
 * character from the input before setEpc checks it and masks it again, so dashed or spaced input
 * is accepted. setErrorCode ties the error state to the flag by clearing gravado on any positive
 * code.
 */
package br.com.renvezo;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DadosGravacao {
	
	private static final Logger log = LoggerFactory.getLogger(DadosGravacao.class);
	
	private static final char separator = '-';
	
	String epc;
	Date data;
	Boolean gravado = false;
	int errorCode = 0;
	String errorMessage = "";
	
	
	/**
	 * A null epc throws NullPointerException from replaceAll. Input with no hex digits left fails
	 * the length check in setEpc.
	 */
	public static DadosGravacao create(String epc, Date data, Boolean gravado) throws Exception {
		
		final DadosGravacao dadosGravacao = new DadosGravacao();
		dadosGravacao.setEpc(epc.replaceAll("[^A-Fa-f0-9]", ""));
		dadosGravacao.setData(data);
		dadosGravacao.setGravado(gravado);
		
		return dadosGravacao;
	}
	
	public static DadosGravacao create(String epc, Date data) throws Exception {
		
		final DadosGravacao dadosGravacao = new DadosGravacao();
		dadosGravacao.setEpc(epc.replaceAll("[^A-Fa-f0-9]", ""));
		dadosGravacao.setData(data);
		
		return dadosGravacao;
	}

	public String getEpc() {
		return epc;
	}
	
	/**
	 * Each call returns a new builder, so setEpc can overwrite characters without touching a
	 * shared mask.
	 */
	public static StringBuilder getMascaraEPC() {
		return new StringBuilder("0000-0000-0000-0000-0000-0000");
	}
	
	public static StringBuilder getError01EPC() {
		return new StringBuilder("E000-0000-0000-0000-0000-0001");
	}
	
	public static StringBuilder getError02EPC() {
		return new StringBuilder("E000-0000-0000-0000-0000-0002");
	}

	/**
	 * Accepts 1 to 24 hex digits and right-aligns them in the mask. It walks both strings from the
	 * end and steps over a dash position when it meets one, and unfilled places stay 0. For
	 * example, "1110056" gives "0000-0000-0000-0000-0111-0056".
	 */
	public void setEpc(final String epc) throws Exception {

		final String uEpc = epc.toUpperCase().trim();
		
		//verifica se está no formato correto
		if(!uEpc.matches("[0-9A-F]{1,24}")) {
			throw new Exception("Formato inválido! \nCaracteres permitidos: números, letras de A-F, no máximo 20 caracteres. \n" + uEpc);
		}
		
		final StringBuilder mascaraEpc = getMascaraEPC();
		int tamanhoEpc = mascaraEpc.length() - 1;
		
		log.debug("Tamanho epc: " + tamanhoEpc);
		
		for (int i = uEpc.length() - 1; i >= 0; i--) {
			
			if(mascaraEpc.charAt(tamanhoEpc) == separator) {
				tamanhoEpc--;
			}
			
			log.debug("trocando: " + mascaraEpc.toString() + ", por: " + uEpc.charAt(i));
			
			mascaraEpc.setCharAt(tamanhoEpc, uEpc.charAt(i));
			
			tamanhoEpc--;
		}
		
		log.debug("com mascara: " + mascaraEpc.toString());
		this.epc = mascaraEpc.toString();
	}

	public Date getData() {
		return data;
	}

	public void setData(Date data) {
		this.data = data;
	}

	public Boolean getGravado() {
		return gravado;
	}

	public void setGravado(Boolean gravado) {
		this.gravado = gravado;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
		// Only a positive code changes gravado and errorMessage. Zero or a negative code leaves
		// both as they were.
		if(errorCode > 0) {
			gravado = false;
			errorMessage = "Houve um erro ao gravar!";
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "DadosGravacao [epc=" + epc + ", data=" + data + ", gravado=" + gravado + "]";
	}

}
