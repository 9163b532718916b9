/*
 * Runs the RFID reading screen. A scan calls the reader's inventory on a background thread and
 * groups the returned tags by EPC into ColaboradorLido rows. When a user is logged in, those rows
 * go to BuscaDadosColaboradoresService so employee data can be filled in. Rows reach the table
 * only through funcionariosLidos, which is changed from the JavaFX thread, either inside
 * Platform.runLater or in the service's event handlers. The clear action first writes the value
 * from DadosGravacao.getMascaraEPC() to the tags in range and then chains into a scan.
 */
package br.com.renvezo.controllers;

import br.com.renvezo.DadosGravacao;
import br.com.renvezo.app.FXMLSnip;
import br.com.renvezo.app.SnipController;
import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.drivers.RFCReader;
import br.com.renvezo.drivers.ReaderFactory;
import br.com.renvezo.drivers.ReaderFactoryException;
import br.com.renvezo.services.AuthService;
import br.com.renvezo.services.BuscaDadosColaboradoresService;
import br.com.renvezo.services.ColaboradorHttpService;
import br.com.renvezo.services.message.status.AppStatusMessager;
import br.com.renvezo.util.Alerts;
import br.com.renvezo.util.TableUtils;
import br.com.renvezo.vo.ColaboradorLido;
import br.com.jalrizo.rfid.middleware.impinj.ReaderResult;
import br.com.jalrizo.rfid.middleware.impinj.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class LeituraController implements SnipController {
    Logger log = LoggerFactory.getLogger(LeituraController.class);
    
    private FXMLSnip snip;
    /**
     * Obtained in initialize from ReaderFactory using the configured reader type, then reused by
     * every scan and clear. If the factory throws, it is left unassigned and the error goes only
     * to the status bar and the log.
     */
    private RFCReader reader;
    /**
     * Built in incializaServicoAtualizacao with its handlers attached. trataResultadoLeituras
     * calls it, so initialize must have run before any scan result is processed.
     */
    BuscaDadosColaboradoresService service;
    @Autowired
    private AppStatusMessager appStatusMessager;
    @Autowired
    ColaboradorHttpService colaboradorHttpService;
    
    @FXML
    private TableView<ColaboradorLido> tblVwLeituras;
    @FXML
    private TableColumn<ColaboradorLido, String> tblClmnMatricula;
    @FXML
    private TableColumn<ColaboradorLido, String> tblClmnNome;
    @FXML
    private TableColumn<ColaboradorLido, String> tblClmnEpc;
    @FXML
    private TableColumn<ColaboradorLido, String> tblClmNumOfTid;
    @FXML
    private TableColumn<ColaboradorLido, String> tblClmTids;
    @FXML
    private TableColumn<ColaboradorLido, String> tblClmnSetorCodigo;
    @FXML
    private TableColumn<ColaboradorLido, String> tblClmnSetorNome;
    
    @FXML
    Button btnLer;
    
    @FXML
    Button btnClear;
    
    /**
     * Backing list of the table, bound with setItems in initialize, so clearing or adding here
     * redraws the rows; change it only on the JavaFX thread.
     */
    private ObservableList<ColaboradorLido> funcionariosLidos = FXCollections.observableArrayList();
    @Override
    public  void setNode(FXMLSnip node){
        this.snip = node;
    }
    
   @FXML
    public void initialize(){
      log.info("initialize");
      try {
        this.reader = ReaderFactory.getReader(AppPrefererences.getReaderType());
    } catch (ReaderFactoryException e) {
        this.appStatusMessager.error(ExceptionUtils.getMessage(e));
        log.error(ExceptionUtils.getStackTrace(e));
    }
      tblVwLeituras.setPlaceholder(new Label("Pressione o botão Ler!"));
      tblVwLeituras.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
      tblVwLeituras.getSelectionModel().setCellSelectionEnabled(true);
      tblVwLeituras.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
      tblVwLeituras.setItems(funcionariosLidos);
      // Each PropertyValueFactory name is resolved against ColaboradorLido by JavaFX convention (a
      // nameProperty() method, or else a getName() getter), so renaming a getter empties its
      // column without a compile error.
      tblClmnMatricula.setCellValueFactory(new PropertyValueFactory<>("matricula"));
      tblClmnSetorCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoSetor"));
      tblClmnSetorNome.setCellValueFactory(new PropertyValueFactory<>("nomeSetor"));
      tblClmnNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
      tblClmnEpc.setCellValueFactory(new PropertyValueFactory<>("epc"));
      tblClmNumOfTid.setCellValueFactory(new PropertyValueFactory<>("numOfTids"));
      tblClmTids.setCellValueFactory(new PropertyValueFactory<>("tidsString"));
      TableUtils.installCopyPasteHandler(tblVwLeituras);
      funcionariosLidos.clear();
      incializaServicoAtualizacao();
      appStatusMessager.info("Consulta de Tag's, pressione o botão ler");
    }
    
   /**
    * Wires the lookup's outcomes to the table. Success replaces the rows with the returned list,
    * failure falls back to the rows the service still holds and shows an alert, and every progress
    * message is forwarded to the status bar.
    */
   private void incializaServicoAtualizacao() {
      this.service = new BuscaDadosColaboradoresService(colaboradorHttpService);
            service.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    // The worker value is cast unchecked; an empty list leaves the table empty
                    // with a no-data placeholder instead of the scanning one.
                    List<ColaboradorLido> colaboradoresLidos = (List<ColaboradorLido>) event.getSource().getValue();
                    log.debug(" ColaboradoresLidos " + colaboradoresLidos);
                    funcionariosLidos.clear();
                    if (colaboradoresLidos.isEmpty()) {
                        tblVwLeituras.setPlaceholder(new Label("Sem informações para exibir!"));
                    } else {
                        funcionariosLidos.addAll(colaboradoresLidos);
                    }
                }
            });
            service.setOnFailed(new EventHandler<WorkerStateEvent>() {
                @Override
                public void handle(WorkerStateEvent event) {
                    log.error(" Erro ao buscar os dados de colaboradores no servidor ");
                    log.error("Error " + ExceptionUtils.getStackTrace(event.getSource().getException()));
                    String exception = ExceptionUtils.getRootCauseMessage(event.getSource().getException());
                    funcionariosLidos.clear();
                    // The fallback rows come from service.getColaboradoresLidos(), which the alert
                    // text describes as tag-only information.
                    funcionariosLidos.addAll(service.getColaboradoresLidos());
                    String headerText = "Somente as informações das tas'g estão disponíveis no momento."
                            + "\nTente novamente mais tarte, se persistir consulte o suporte!";
                    Alerts.title("Epc Inválido").information(headerText, exception).show();
                    appStatusMessager.error("Erro ao consultar colaboradores no servidor! ");
                }

            });
            service.messageProperty().addListener((obs, oldMessage, newMessage) -> {
                log.debug("message " + newMessage);
                appStatusMessager.info(newMessage);
            });
   }
    
  /**
   * Both buttons are locked together so the user cannot start a second reader operation while one
   * is still running.
   */
  private void setReaderButtonsDisabled(boolean disabled) {
		btnLer.setDisable(disabled);
		btnClear.setDisable(disabled);
	}

    
    /**
     * The write runs on a daemon thread so the UI stays responsive. On success the chained doScan
     * re-enables the buttons; on error this method re-enables them itself.
     */
    @FXML
    public void handleClear() {
    	log.debug("clear tags");
    	setReaderButtonsDisabled(true);
        appStatusMessager.info("Limpando etiqueta...");
        Thread thread = new Thread(() -> {
            try {
            	ReaderResult readerResult = this.reader.gravaEpc(DadosGravacao.getMascaraEPC().toString());
        		log.debug(" Gravando zero em {} tags", readerResult.getTagsLidas().size());
            	Platform.runLater(() -> {
            		if (readerResult.getTagsLidas().size() > 0) {
            			String tidsRegravados = readerResult.getTagsLidas().stream()
            					.map(t -> t.getTid())
            					.collect(Collectors.joining(", "));
            			this.appStatusMessager.info(" Zerando tags: " + tidsRegravados);
            		}
            		// Runs even when no tag was rewritten; doScan disables the buttons again and
            		// its finally block is what re-enables them.
            		doScan();
            	});
            } catch(Exception e) {
            	Platform.runLater(() -> {
	                this.appStatusMessager.error("Erro ao limpar tags: " + ExceptionUtils.getMessage(e));
	                setReaderButtonsDisabled(false);
            	});
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
    
    @FXML
    public void handleScan() {
        log.debug("Scann de etiquetas");
        doScan();
    }
    
    /**
     * The table is cleared and given a waiting placeholder before performInventory runs on a
     * daemon thread. The result is then posted back with Platform.runLater, because the table may
     * only be touched on the JavaFX thread.
     */
    private void doScan() {
        setReaderButtonsDisabled(true);
        funcionariosLidos.clear();
        tblVwLeituras.setPlaceholder(new Label("Lendo tags RFID, aguarde..."));
        appStatusMessager.info("Buscando Tag's RFID...");
        
        Thread thread = new Thread(() -> {
            try {
                ReaderResult readerResult = this.reader.performInventory();
                log.debug("ReaderResult: "+readerResult);
                Platform.runLater(() -> {
                    try {
	                    // A nonzero reader code is treated as a communication error; the early
	                    // return skips grouping, but the finally block still re-enables the
	                    // buttons.
	                    if (readerResult.getCodigo() != 0) {
	                        tblVwLeituras.setPlaceholder(new Label("Erro ao comunicar-se com o leitor"));
	                        appStatusMessager.error("Erro ao comunicar-se com o leitor, codigo: "  + readerResult.getCodigo());
	                        return;
	                    }
	                    log.debug("  com {} leituras", readerResult.getTagsLidas().size());
	                    log.debug("  com {} etiquetas lidas POR EPC", readerResult.getTagsAgrupadasPorEpc().size());
	                    log.debug("  com {} etiquetas lidas POR TID", readerResult.getTagsAgrupadasPorTagId().size());
	                    // An empty read only sets the placeholder and a warning; processing
	                    // continues, so trataResultadoLeituras then works on an empty list.
	                    if (readerResult.getTagsLidas().isEmpty()) {
	                        tblVwLeituras.setPlaceholder(new Label("Nenhuma tag encontrada"));
	                        appStatusMessager.warning("Não encontrado tags no campo de visão do leitor!");
	                    }
	                    trataResultadoLeituras(readerResult);
                    } finally {
                    	setReaderButtonsDisabled(false);
                    }
                });
            } catch(Exception e) {
            	log.error(ExceptionUtils.getStackTrace(e));
            	// Exceptions thrown by the reader call itself end up here, not in the runLater
            	// block above, so this branch must re-enable the buttons on its own.
            	Platform.runLater(() -> {
	                tblVwLeituras.setPlaceholder(new Label("Erro ao conectar-se ao leitor"));
	                this.appStatusMessager.error("Erro ao conectar-se ao leitor: " + ExceptionUtils.getMessage(e));
	                setReaderButtonsDisabled(false);
            	});
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
    
     /**
      * Groups raw reads by trimmed EPC into one row each, keeping the distinct TIDs. For example,
      * reads (E1,T1), (E1,T2), (E1,T1), (E2,T3) give two rows: E1 with T1 and T2, and E2 with T3.
      * Row order follows HashMap iteration, not read order.
      */
     public void trataResultadoLeituras(ReaderResult readerResult) {
        
       log.debug("trataResultadoLeituras");
       List<Tag> tags = readerResult.getTagsLidas();
       
       Map<String, ColaboradorLido>  epcColaboradorLido = new HashMap<>();
       
       for(Tag tag : tags){
           String epc = tag.getEpc().trim();
           log.debug(" avaliando tag ");
           ColaboradorLido colaboradorLido;
           
           if(epcColaboradorLido.containsKey(epc)){
            colaboradorLido = epcColaboradorLido.get(epc);
           }
           else {
               colaboradorLido = new ColaboradorLido();
               colaboradorLido.setEpc(epc);
               epcColaboradorLido.put(epc, colaboradorLido);
           }
           // Relies on getTids() returning a non-null, mutable list; a TID already recorded for
           // this EPC is skipped.
           if(!colaboradorLido.getTids().contains(tag.getTid())){
               log.debug(" encontrado tid novo "  +  tag.getTid()) ;
               colaboradorLido.getTids().add(tag.getTid());
           }
       }
       
       List<ColaboradorLido> colaboradoresLidos = epcColaboradorLido.values().stream().collect(Collectors.toList());
       
       // Only a logged-in user gets the server lookup, which finishes asynchronously through the
       // handlers set in incializaServicoAtualizacao; otherwise the bare EPC and TID rows are
       // shown at once.
       if(AuthService.isLoggedIn()) {
           appStatusMessager.success("Tag's encontradas, buscando dados dos colaboradores....");
           service.completaDadosColaboradores(colaboradoresLidos);
       }else{
           funcionariosLidos.clear();
           funcionariosLidos.addAll(colaboradoresLidos);
           appStatusMessager.warning("Tag's encontradas. Faça login para ver dados dos colaboradores.");
       }
    }

  
    
}
