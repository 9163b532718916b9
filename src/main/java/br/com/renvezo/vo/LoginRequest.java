/*
 * Login credentials; Lombok generates the accessors.
 */
package br.com.renvezo.vo;

import lombok.Data;

@Data
public class LoginRequest {
	private String username;
	private String password;
}
