/*
 * Holds one EPC and a list of TIDs, with Lombok generating accessors, equals and toString.
 */
package br.com.renvezo.vo;

import java.util.List;

import lombok.Data;

@Data
public class GravacaoRequest {
    private String epc;
    private List<String> tids;
}
