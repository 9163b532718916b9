/*
 * Runs as a JavaFX background service that fills in server data on a list of read tags. The caller
 * hands over the list through completaDadosColaboradores, which stores it and restarts the
 * service. The task removes duplicate raw EPCs and asks ColaboradorHttpService for each one. It
 * then copies id, matricula, nome, sector and turno onto the matching entry in place. The result
 * is the same list object, which the getter also returns. An exception from findByEpc fails the
 * whole task, and entries with no match on the server keep their old values.
 */
package br.com.renvezo.services;

import br.com.renvezo.domain.Funcionario;
import br.com.renvezo.util.Certifications;
import br.com.renvezo.vo.ColaboradorLido;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuscaDadosColaboradoresService extends Service<List<ColaboradorLido>> {

    private final Logger log = LoggerFactory.getLogger(BuscaDadosColaboradoresService.class);
    private ColaboradorHttpService httpService;
    /**
     * Replaced on each completaDadosColaboradores call and read by the task on its background
     * thread.
     */
    private List<ColaboradorLido> colaboradoresLidos;

    public BuscaDadosColaboradoresService(ColaboradorHttpService colaboradorHttpService) {
        this.httpService = colaboradorHttpService;
    }

    public void completaDadosColaboradores(List<ColaboradorLido> colaboradoresLidos) {
        this.colaboradoresLidos = colaboradoresLidos;
        // restart cancels any run in progress and starts a new task over the list just stored;
        // like any JavaFX Service call, it belongs on the FX application thread.
        restart();
    }

    public List<ColaboradorLido> getColaboradoresLidos() {
        return colaboradoresLidos;
    }

    @Override
    protected Task<List<ColaboradorLido>> createTask() {
        return new Task<List<ColaboradorLido>>() {
            @Override
            protected List<ColaboradorLido> call() throws Exception {
                log.debug("BuscaDadosColaboradoresService");

                Certifications.fixUntrustCertificate();

                // distinct means a tag read several times is queried only once.
                List<String> epcsLidos = colaboradoresLidos.stream().map(ColaboradorLido::getRawEpc).distinct().collect(Collectors.toList());

                if (epcsLidos.isEmpty()) {
                    log.debug("Sem epcs para pesquisar, retornando...");
                    updateMessage("Sem colaboradores para pesquisar..");
                    // An empty list comes back unchanged, with no network call.
                    return colaboradoresLidos;
                }

                updateMessage("Buscando dados de colaborador no servidor!");

                for (String epc: epcsLidos) {
                    log.debug("Buscando colaborador por EPC: {}", epc);

                    Funcionario funcionario = httpService.findByEpc(epc);

                    if (funcionario == null) {
                        log.debug("Colaborador não encontrado para EPC: {}", epc);
                        continue;
                    }

                    updateMessage("Atualizando Colaborador " + funcionario.getNome());

                    // Matches on the EPC the server returned, not on the queried one. If the
                    // formats differ, no entry is updated. Only the first entry with that raw EPC
                    // receives the data.
                    Optional<ColaboradorLido> colaboradorLidoOpt = colaboradoresLidos.stream().filter(c -> c.getRawEpc().equals(funcionario.getEpc())).findFirst();

                    if (colaboradorLidoOpt.isPresent()) {
                        ColaboradorLido colaboradorLido = colaboradorLidoOpt.get();
                        updateMessage("Colaborador encontrado " + colaboradorLido.getEpc());
                        colaboradorLido.setId(funcionario.getId());
                        colaboradorLido.setMatricula(funcionario.getMatricula());
                        colaboradorLido.setNome(funcionario.getNome());
                        colaboradorLido.setCodigoSetor(funcionario.getCodigoSetor());
                        colaboradorLido.setNomeSetor(funcionario.getNomeSetor());
                        colaboradorLido.setTurno(funcionario.getTurno());
                    }
                }

                updateMessage("Busca concluída com sucesso!");

                return colaboradoresLidos;
            }
        };

    }

}
