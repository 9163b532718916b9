/*
 * Holds a success flag, a message and an integer count, with Lombok generating the accessors.
 */
package br.com.renvezo.vo;

import lombok.Data;

@Data
public class GravacaoResponse {
    private boolean sucesso;
    private String mensagem;
    private int tagsGravadas;
}
