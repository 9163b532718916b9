/*
 * Holds a success flag, a message, a JWT string and a UsuarioInfo, with Lombok generating the
 * accessors.
 */
package br.com.renvezo.vo;

import lombok.Data;

@Data
public class LoginResponse {
	private boolean sucesso;
	private String mensagem;
	private String jwt;
	private UsuarioInfo usuario;
}
