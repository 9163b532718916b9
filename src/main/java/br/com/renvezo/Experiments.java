/*
 * Runs by hand outside the JavaFX UI: builds a ColaboradorHttpService, looks up one employee by a
 * masked EPC, and logs either the result or the exception's message and root cause.
 */
package br.com.renvezo;

import br.com.renvezo.domain.Funcionario;
import br.com.renvezo.services.ColaboradorHttpService;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Experiments {

	private Logger logger = LoggerFactory.getLogger(Experiments.class);
	
	public static void main(String[] args) {
		final Experiments ex = new Experiments();
		ex.testColaboradorHttpService();
	}

	private void testColaboradorHttpService() {
		
		final ColaboradorHttpService service = new ColaboradorHttpService();
		
		try {
			
			logger.debug("findByEpc");
			
			// The EPC is in the masked form that DadosGravacao.setEpc produces.
			Funcionario funcionario = service.findByEpc("0000-0000-0000-0000-0111-0056");
			logger.debug("Resultado: {}", funcionario);

		} catch (Exception e) {
			
			logger.error("Exception {} \n ROOT CAUSE: {}, \n CAUSE: {}", ExceptionUtils.getMessage(e), ExceptionUtils.getRootCause(e));
		
		}

	}
}
