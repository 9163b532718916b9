/*
 * User information holding only a name; Lombok generates the accessors.
 */
package br.com.renvezo.vo;

import lombok.Data;

@Data
public class UsuarioInfo {
	private String nome;
}
