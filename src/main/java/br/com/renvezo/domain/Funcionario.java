/*
 * Employee record used by the screens and services; Lombok @Data generates accessors, equals,
 * hashCode and the toString that ExperimentsTest matches.
 */
package br.com.renvezo.domain;

import lombok.Data;

@Data
public class Funcionario {
	private Long id;
	private String matricula;
	private String nome;
	private String codigoSetor;
	private String nomeSetor;
	private String epc;
	private String turno;
}
