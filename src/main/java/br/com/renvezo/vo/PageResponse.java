/*
 * One page of results: its items, starting empty, and the total page count.
 */
package br.com.renvezo.vo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class PageResponse<T> {
	private List<T> content = new ArrayList<>();
	private int totalPages;
}
