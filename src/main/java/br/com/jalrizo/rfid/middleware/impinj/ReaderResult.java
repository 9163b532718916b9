package br.com.jalrizo.rfid.middleware.impinj;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Bean com o retorno de uma operacao no leitor.
 *
 */
@Slf4j
public class ReaderResult {
	int codigo = 0;			// codigo de retorno
	ArrayList<Tag> tagsLidas = new ArrayList<Tag>();

	public ReaderResult() {
	}
		
	public ReaderResult(int codigo) {
		this.codigo = codigo;
		
	}	
	
	/**
	 * Keeps the given list itself, so its tags skip the length check in addTagLida and later
	 * cleanup removes entries from the caller's list too.
	 */
	public ReaderResult(int codigo, ArrayList<Tag> tagsLidas) {
		this.codigo = codigo;
		this.tagsLidas = tagsLidas;
		
	}

	/**
	 * Retorna o código de retorno da operação
	 * @return o código
	 */
	public int getCodigo() {
		return codigo;
	}

	/**
	 * Define o código da operação
	 * @param codigo 			o código
	 */
	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	/**
	 * Adiciona uma tag lida, somente se o EPC tiver 29 caracteres.
	 * @param tag a tag lida.
	 */
	public void addTagLida (Tag tag) {
		// EPCs of any other length are dropped silently; a null EPC throws here.
		if (tag.getEpc().length()==29) {
			tagsLidas.add(tag);
		}
	}
	
	
	/**
	 *  Alguns leitores cometem o erro de ler o TID no EPC de uma tag.<br>
	 *  Este metodo percorre a lista de tags lidas removendo as tags
	 *  com erro de leitura.
	 */
	private void limpaErroRepeticao() {
		log.debug("tags 1: " + tagsLidas.size());
		// Removes entries from the stored list for good, so every later getter sees the reduced
		// list.
		tagsLidas.removeIf(tag -> tag.getEpc().equals(tag.getTid()));
		log.debug("tags 2: " + tagsLidas.size());
	}

	/**
	 * Retorna um List de EPCs diferentes com a quantidade de leituras por EPC.
	 * @return uma lista
	 */
	public List<ResumoLeituraTag> getTagsAgrupadasPorEpc() {
		// The first tag seen per EPC represents the group, and groups keep first-read order; the
		// nested scan grows with the square of the reads.
		limpaErroRepeticao();
		List<ResumoLeituraTag> resumosLeituraTag = new ArrayList<ResumoLeituraTag>();
		for(Tag tag: this.tagsLidas) {
			boolean adiciona = true;
			for(ResumoLeituraTag resumo: resumosLeituraTag) {
				if (resumo.getTag().getEpc().equals(tag.getEpc())) {
					adiciona = false;
					resumo.incrementaLeitura();
				}
			}
			if (adiciona) {
				resumosLeituraTag.add(new ResumoLeituraTag(1, tag));
			}
		}
		return resumosLeituraTag;
	}
	
	/**
	 * Retorna um List de TIDs diferentes com a quantidade de leituras por TID.
	 * @return uma lista
	 */
	public List<ResumoLeituraTag> getTagsAgrupadasPorTagId() {
		limpaErroRepeticao();
		List<ResumoLeituraTag> resumosLeituraTag = new ArrayList<ResumoLeituraTag>();
		for(Tag tag: this.tagsLidas) {
			boolean adiciona = true;
			for(ResumoLeituraTag resumo: resumosLeituraTag) {
				if (resumo.getTag().getTid().equals(tag.getTid())) {
					adiciona = false;
					resumo.incrementaLeitura();
				}
			}
			if (adiciona) {
				resumosLeituraTag.add(new ResumoLeituraTag(1, tag));
			}
		}
		return resumosLeituraTag;
	}

	
	
	/**
	 * Retorna a lista de tags lidas, sem as tags com erro de leitura.
	 * @return a lista de tags
	 */
	public List<Tag> getTagsLidas() {
		limpaErroRepeticao();
		// Returns the internal list, so caller changes alter this result.
		return tagsLidas;
	}

	/**
	 * Retorna um String com todos os TIDs de todas as tags, separados por ;
	 * @return uma lista de tids
	 */
	public String getTids() {
		// Keeps first-seen order; TIDs A, B, A give "A;B", and no tags give an empty string.
		return this.getTagsLidas()
						.stream()
						.map(t -> t.getTid())
						.distinct()
						.collect(Collectors.joining(";"));
	}
	
	/**
	 * Relata o resultado da operação, o código e as tags lidas.
	 * @return o texto do resultado
	 */
	@Override
	public String toString() {
		return "ReaderResult {" + "codigo: " + codigo + ", tagsLidas: (" + tagsLidas + ")}";
	}


}
