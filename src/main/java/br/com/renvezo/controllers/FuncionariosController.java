/*
 * Drives a JavaFX screen that lists employees in a paged, searchable table and lets the user, per
 * row, write an RFID tag EPC derived from the employee's registration number or print a paper
 * label. Searches run in a background service whose page result replaces the contents of the
 * observable list bound to the table, and a stacked overlay shows a wait message while a search
 * runs. Writing runs on a daemon thread: it takes an inventory of the tags in the reader's field,
 * writes the EPC and checks it, then reports the captured TIDs to a server on the FX thread. A
 * volatile flag, set on the FX thread and cleared on the worker thread, blocks a second write
 * while one is running. Column widths and column order are restored from application preferences
 * and saved back to them, keyed by table and column ids.
 */
package br.com.renvezo.controllers;

import br.com.renvezo.DadosGravacao;
import br.com.renvezo.app.FXMLSnip;
import br.com.renvezo.app.SnipController;
import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.domain.Funcionario;
import br.com.renvezo.drivers.RFCReader;
import br.com.renvezo.drivers.ReaderFactory;
import br.com.renvezo.services.AuthService;
import br.com.renvezo.services.FindFuncionariosService;
import br.com.renvezo.services.GravacaoService;
import br.com.renvezo.services.message.status.AppStatusMessager;
import br.com.renvezo.util.Alerts;
import br.com.renvezo.util.AppPrefs;
import br.com.renvezo.util.EpcUtil;
import br.com.renvezo.vo.GravacaoResponse;
import br.com.renvezo.vo.PageResponse;
import br.com.jalrizo.rfid.middleware.impinj.NullReader;
import br.com.jalrizo.rfid.middleware.impinj.ReaderResult;
import br.com.jalrizo.rfid.middleware.impinj.Tag;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Pagination;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.kordamp.ikonli.fontawesome5.FontAwesomeSolid;
import org.kordamp.ikonli.javafx.FontIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class FuncionariosController implements SnipController {

	Logger logger = LoggerFactory.getLogger(FuncionariosController.class);
	
    /**
     * Injected from funcionarios.fxml by fx:id; initialize asserts each one is present, so a
     * renamed id fails there when assertions are enabled.
     */
    @FXML private AnchorPane anchPnListagem;
    @FXML private TableView<Funcionario> tblVwFuncionarios;
    @FXML private TableColumn<Funcionario, String> tblClmnId;
    @FXML private TableColumn<Funcionario, String> tblClmnNome;
    @FXML private TableColumn<Funcionario, String> tblClmnSetorCodigo;
    @FXML private TableColumn<Funcionario, String> tblClmnSetorNome;
    @FXML private TableColumn<Funcionario, Button> tblClmnOpcoes;
    @FXML private TextField txtTerm;
    @FXML private Pagination pgntnFuncionarios;

    @FXML private GridPane grdPnMessageWrapper;
    @FXML private Label lblMensagemAguarde;
    @FXML private StackPane stkPnWrapper;
    @FXML private ProgressIndicator prgssIndWait;

    private FXMLSnip snip;
	
    @Override
	public void setNode(FXMLSnip node) {
		this.snip = node;
	}

	/**
	 * Backing list the table is bound to in initialize; each successful search clears it and adds
	 * the new page, so the table refreshes without being rebound.
	 */
	private ObservableList<Funcionario> funcionariosObservable = FXCollections.observableArrayList();
	/**
	 * Set in initialize from the configured reader type and left null if ReaderFactory throws. The
	 * cell factory checks it to disable the write button, and the write thread uses it for
	 * inventory and writes.
	 */
	RFCReader reader;

	/**
	 * Flag para impedir gravação simultânea
	 */
	private volatile boolean gravacaoEmAndamento = false;

	@Autowired
	private AppStatusMessager appStatusMessager;

	public FuncionariosController() {
    	logger.debug("Funcionario Controller created!");
	}
	   
    /**
     * Order matters here: column factories and width tracking come first, then the input handlers,
     * the first search and reader loading, and last the restore of the stored column order, after
     * its listener is registered.
     */
    @FXML
    private void initialize() {
    	logger.info("{} INITIALIZE", getClass().getName());
    	logger.debug(" appStatusMessager: {}", appStatusMessager);
        assert stkPnWrapper != null : "fx:id=\"stkPnWrapper\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert anchPnListagem != null : "fx:id=\"anchPnListagem\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert txtTerm != null : "fx:id=\"txtTerm\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert pgntnFuncionarios != null : "fx:id=\"pgntnFuncionarios\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert grdPnMessageWrapper != null : "fx:id=\"grdPnMessageWrapper\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert prgssIndWait != null : "fx:id=\"prgssIndWait\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert lblMensagemAguarde != null : "fx:id=\"lblMensagemAguarde\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert tblVwFuncionarios != null : "fx:id=\"tblVwFuncionarios\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert tblClmnOpcoes != null : "fx:id=\"tblClmnOpcoes\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert tblClmnId != null : "fx:id=\"tblClmnId\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert tblClmnNome != null : "fx:id=\"tblClmnNome\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert tblClmnSetorCodigo != null : "fx:id=\"tblClmnSetorCodigo\" was not injected: check your FXML file 'funcionarios.fxml'.";
        assert tblClmnSetorNome != null : "fx:id=\"tblClmnSetorNome\" was not injected: check your FXML file 'funcionarios.fxml'.";
        // PropertyValueFactory finds the named property or getter on Funcionario by reflection, so
        // "matricula" reads getMatricula(); a misspelt name leaves the cells blank instead of
        // failing.
        tblClmnId.setCellValueFactory(new PropertyValueFactory<>("matricula"));
        // Arguments are minimum, default preferred and maximum width in pixels; a width saved in
        // preferences replaces the 120 default.
        trackWidth(tblClmnId, 100d, 120d, 250d);

        tblClmnNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        trackWidth(tblClmnNome, 100d, 200d, 400d);

        tblClmnSetorCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoSetor"));
        trackWidth(tblClmnSetorCodigo, 70d, 100d, 400d);

        tblClmnSetorNome.setCellValueFactory(new PropertyValueFactory<>("nomeSetor"));
        trackWidth(tblClmnSetorNome, 100d, 140d, 500d);

        // Each cell shows a write button and a print button side by side; both act on the item the
        // row holds when clicked.
        tblClmnOpcoes.setCellFactory(new Callback<TableColumn<Funcionario, Button>, TableCell<Funcionario, Button>>() {

            @Override
            public TableCell<Funcionario, Button> call(final TableColumn<Funcionario, Button> param) {
            	// Evaluated once per created cell, so the write button's disabled state reflects
            	// the reader in place when that cell was built; a NullReader disables writing.
            	final boolean readerInativo = reader instanceof NullReader;
                return new TableCell<Funcionario, Button>() {
                    Button btnGrava;
                    Button btnImprime;
                    HBox buttonBox = new HBox();

                    {
                        btnGrava = new Button("");
                        btnGrava.disableProperty().set(readerInativo);
                        btnGrava.setTooltip(new Tooltip("Gravar"));
                        btnGrava.setGraphic(new FontIcon(FontAwesomeSolid.DOWNLOAD));

                        btnImprime = new Button("");
                        btnImprime.setTooltip(new Tooltip("Imprimir"));
                        btnImprime.setGraphic(new FontIcon(FontAwesomeSolid.PRINT));

                        buttonBox.setPrefWidth(75);
                        buttonBox.setStyle(".action-bar");
                        buttonBox.setSpacing(2);
                        buttonBox.getChildren().clear();
                        buttonBox.getChildren().addAll(btnGrava, btnImprime);
                    }

                    // Cells are reused as the table scrolls or changes page, so the handlers are
                    // reattached on every update and read the row's item at click time instead of
                    // capturing one employee.
                    @Override
                    public void updateItem(Button item, boolean empty) {
                        super.updateItem(item, empty);
                        btnGrava.setOnAction((event) -> {
                            TableRow<Funcionario> row = getTableRow();
                            Funcionario funcionario = row.getItem();
                            if (funcionario != null) {
                                write(funcionario, row);
                            } 
                        });
                        btnImprime.setOnAction((event) -> {
                            TableRow<Funcionario> row = getTableRow();
                            Funcionario funcionario = row.getItem();
                            if (funcionario != null) {
                                printLabel(funcionario, row);
                            }
                        });
                        TableRow<Funcionario> row = getTableRow();
                        // Clears result colouring left by an earlier write, since the same row may
                        // now show a different employee; a row with no item gets no buttons.
                        row.getStyleClass().removeAll("write-error", "write-success", "write-warning");
                        Funcionario funcionario = row.getItem();
                        if (funcionario != null) {
                            setGraphic(buttonBox);
                        } else {
                            setGraphic(null);
                        }
                    }

                };
            }
        });

        // The message grid is detached from the listing pane here; mostraMensagem later pushes it
        // onto stkPnWrapper, so it appears only while a search runs.
        anchPnListagem.getChildren().remove(grdPnMessageWrapper);
        tblVwFuncionarios.setItems(funcionariosObservable);
        tblVwFuncionarios.setPlaceholder(new Label("A busca não retornou resultados!"));
        tblVwFuncionarios.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tblVwFuncionarios.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        logger.debug("TableViewFuncionarios " + tblVwFuncionarios.getColumns().size());
        
        // Enter in the search box searches at the current page index; the page is not reset to the
        // first.
        txtTerm.setOnKeyPressed(new EventHandler<KeyEvent>() {

            @Override
            public void handle(KeyEvent event) {
                if (event.getCode().equals(KeyCode.ENTER)) {
                    handleFind();
                }
            }

        });

        // Every change of page index starts a new search for that page.
        pgntnFuncionarios.currentPageIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                logger.debug("alterado paginacao de " + oldValue + " para " + newValue);
                handleFind();
            }
        });

        // Without a login no search is attempted and the placeholder says why, instead of
        // handleFind raising its login alert at startup.
        if (AuthService.isLoggedIn()) {
            handleFind();
        } else {
            tblVwFuncionarios.setPlaceholder(new Label("Faça login para buscar colaboradores"));
        }

        // A failure loading the native reader library is only logged and reader stays null; the
        // screen still opens and printing still works.
        try {
            reader = ReaderFactory.getReader(AppPrefererences.getReaderType());
        } catch (Exception e) {
            logger.error("Ocorreu um erro ao carregar a biblioteca nativa ", e);
        }
        // Shows the listing right away; the search's running handler, which fires later, swaps in
        // the wait message.
        mostraListaFuncionarios();
        txtTerm.requestFocus();
        tblVwFuncionarios.getSortOrder().forEach(column -> logger.debug("Sort Column: " + column.getId()));
        // Saves the column order as comma-joined ids, e.g. "tblClmnId,tblClmnNome", whenever a
        // change batch includes a removal. The clear() in the restore below fires this with no
        // columns, and the isEmpty check keeps that from storing an empty order.
        tblVwFuncionarios.getColumns().addListener(new ListChangeListener<TableColumn<?, ?>>() {
            @Override
            public void onChanged(Change<? extends TableColumn<?, ?>> c) {
                while(c.next()) {
                    if(c.wasRemoved()) {
                        String nomeJoined = tblVwFuncionarios.getColumns().stream()
                                .map(TableColumnBase::getId)
                                .collect(Collectors.joining(","));
                        logger.debug("nomeJoined " + nomeJoined);
                        if (!nomeJoined.isEmpty()) {
                            AppPrefs.setString("tblViewFuncionarios.columns.order", nomeJoined);
                        }
                    }
                }
            }
        });

        // With nothing stored the default "" splits into [""], so this list is never empty; no
        // column id matches "" and the columns keep their FXML order.
        List<String> nomes = getStoredColumnSort();
        logger.debug("nomes array " + nomes);
        if (!nomes.isEmpty()) {
            List<TableColumn<Funcionario, ?>> sortedColumns = new ArrayList<>();
            nomes.forEach(nome -> {
                // Stored ids without a matching column are skipped, and columns absent from the
                // stored list are left out when the column list is replaced below.
                Optional<TableColumn<Funcionario,?>> optColumn = tblVwFuncionarios.getColumns().stream()
                        .filter(c -> c.getId().equals(nome)).findFirst();
                if (optColumn.isPresent()) {
                    sortedColumns.add(optColumn.get());
                }
            });
            if (!sortedColumns.isEmpty()) {
                tblVwFuncionarios.getColumns().clear();
                tblVwFuncionarios.getColumns().addAll(sortedColumns);
            }
        }
    }
    
    /**
     * Reads the order saved by the column listener in initialize, in the form "idA,idB,...".
     */
    private List<String> getStoredColumnSort() {
        String nomes = AppPrefs.getString("tblViewFuncionarios.columns.order", "");
        return Arrays.asList(nomes.split(","));
    }

    /**
     * Reads the search term and the 0-based page index from Pagination, then runs
     * FindFuncionariosService in the background.
     */
    @FXML
    void handleFind() {
        if (!AuthService.isLoggedIn()) {
            appStatusMessager.warning("Faça login para buscar colaboradores");
            Alerts.title("Autenticação necessária")
                    .information("Login necessário", "Faça login antes de buscar colaboradores.")
                    .show();
            return;
        }
        appStatusMessager.success("Lista de colaboradores atualizada");
        final int pagina = pgntnFuncionarios.currentPageIndexProperty().intValue();
        FindFuncionariosService findFuncionariosService = new FindFuncionariosService();
        findFuncionariosService.setBusca(txtTerm.getText());
        findFuncionariosService.setPagina(pagina);
        // Handlers of a JavaFX worker run on the FX thread, so they can change controls directly.
        findFuncionariosService.setOnRunning(e -> {
            logger.info("Buscando... aguarde.");
            mostraMensagem("Buscando colaboradores...");
        });
        findFuncionariosService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                logger.debug("FindFuncionariosService buscando " + findFuncionariosService.getBusca());
                // Posted with runLater, so the listing replaces the wait overlay only after this
                // handler has filled the list.
                Platform.runLater(() -> mostraListaFuncionarios());
                PageResponse<Funcionario> pageResponse = (PageResponse<Funcionario>) event.getSource().getValue();
                // Clamped to at least 1, so a result with totalPages 0 still shows a single page.
                pgntnFuncionarios.setPageCount(Math.max(1, pageResponse.getTotalPages()));
                pgntnFuncionarios.setMaxPageIndicatorCount(Math.max(1, pageResponse.getTotalPages()));
                funcionariosObservable.clear();
                funcionariosObservable.addAll(pageResponse.getContent());
            }
        });
        // On failure the listing comes back with its previous rows, and the exception message is
        // shown in a dialog.
        findFuncionariosService.setOnFailed(new EventHandler<WorkerStateEvent>() {
            @Override
            public void handle(WorkerStateEvent event) {
                String exceptionMessage = event.getSource().getException().getMessage();
                logger.error("Erro ao conectar-se ao servidor " + exceptionMessage);
                mostraListaFuncionarios();
                appStatusMessager.error("Ocorreu um erro ao buscar os colaboradores..");
                Alerts.title("").confirmation("Ops! Falhou ao acessar a aplicação!", exceptionMessage).show();
            }
        });
        findFuncionariosService.start();
    }

    /**
     * Removing before adding keeps a single copy of the grid and places it last in the stack, on
     * top of the listing; progress -1 makes the indicator indeterminate.
     */
    private void mostraMensagem(String mensagem) {
        stkPnWrapper.getChildren().remove(grdPnMessageWrapper);
        stkPnWrapper.getChildren().add(grdPnMessageWrapper);
        lblMensagemAguarde.setText(mensagem);
        prgssIndWait.setProgress(-1d);
    }
    
    /**
     * Empties the stack pane, so neither the listing nor the message is visible, and sets the
     * indicator to zero progress.
     */
    private void mensagemFalhaConexao() {
        stkPnWrapper.getChildren().clear();
        prgssIndWait.setProgress(0d);
    }

    /**
     * Clearing first also removes the wait overlay added by mostraMensagem.
     */
    public void mostraListaFuncionarios() {
        stkPnWrapper.getChildren().clear();
        stkPnWrapper.getChildren().add(anchPnListagem);
    }
	    
	/**
	 * The checks before the thread run on the FX thread and reject the click without touching the
	 * reader. The row is used only to show the outcome through the write-error, write-warning or
	 * write-success style classes.
	 */
	void write(Funcionario funcionario, TableRow<Funcionario> row) {
        if (!AuthService.isLoggedIn()) {
            appStatusMessager.warning("Faça login para gravar tags");
            Alerts.title("Autenticação necessária")
                    .information("Login necessário", "Faça login antes de gravar tags.")
                    .show();
            return;
        }
        // Set below on the FX thread and cleared in the worker's finally block, so it covers the
        // reader steps but not the server answer in step 4.
        if (gravacaoEmAndamento) {
            appStatusMessager.warning("Aguarde, gravação em andamento...");
            return;
        }
		String matricula = funcionario.getMatricula();
		// Only the digits are tested: "AB-123" passes because it contains 123, while "ABC" or an
		// empty value is rejected before any tag is touched.
		if (matricula == null || matricula.replaceAll("[^0-9]", "").isEmpty()) {
    		appStatusMessager.error("Candidato sem matrícula numérica!");
    		row.getStyleClass().add("write-error");
			return ;
		}
		final String epc = EpcUtil.gerarEpc(matricula);
		gravacaoEmAndamento = true;
        row.getStyleClass().removeAll("write-error", "write-success", "write-warning");
        appStatusMessager.info("Iniciando gravação para " + funcionario.getNome() + "...");
        logger.info("=== INÍCIO GRAVAÇÃO === colaborador={} id={} epc={}", funcionario.getNome(), funcionario.getId(), epc);
        // Reader work runs off the FX thread; every status message and row style change inside is
        // posted back with Platform.runLater, because controls may only be changed on the FX
        // thread.
        Thread thread = new Thread(() -> {
        	try {
        		// === STEP 1: Validar tags no campo de visão ===
        		Platform.runLater(() -> appStatusMessager.info("Verificando tags no campo de visão..."));
		        logger.info("[STEP 1] Iniciando inventário para validação de tags (tagsPerPerson={})", AppPrefererences.getTagsPerPerson());
		        // A non-zero codigo from the reader counts as a communication failure and ends the
		        // write with nothing written.
		        ReaderResult preValidation = reader.performInventory();
		        logger.info("[STEP 1] Inventário retornou codigo={}, tagsLidas={}", preValidation.getCodigo(), preValidation.getTagsLidas().size());
		        for (Tag t : preValidation.getTagsLidas()) {
		            logger.info("[STEP 1]   tag: EPC=[{}] TID=[{}]", t.getEpc(), t.getTid());
		        }
		        if (preValidation.getCodigo() != 0) {
        			logger.error("[STEP 1] Erro de comunicação com leitor, codigo={}", preValidation.getCodigo());
        			Platform.runLater(() -> {
        				appStatusMessager.error("Erro ao comunicar-se com o leitor!");
        	    		row.getStyleClass().add("write-error");
	        		});
        			return;
        		}
		        int tagsEsperadas = AppPrefererences.getTagsPerPerson();
		        // Counts the groups from getTagsAgrupadasPorTagId, which the log labels as TIDs,
		        // so repeated reads of one tag count once; tagsPorEpc below is only logged.
		        int tagsEncontradas = preValidation.getTagsAgrupadasPorTagId().size();
		        int tagsPorEpc = preValidation.getTagsAgrupadasPorEpc().size();
		        logger.info("[STEP 1] Resultado validação: tagsEncontradas(porTID)={} tagsPorEpc={} tagsEsperadas={}", tagsEncontradas, tagsPorEpc, tagsEsperadas);
		
		        // Any mismatch writes the Error01 EPC to the tags and marks the row write-warning
		        // instead of writing the employee's EPC. For example, expected 1 and found 2 gives
		        // "Muitas tags no campo de visão, encontrado: 2, esperado: 1".
		        if (tagsEncontradas != tagsEsperadas) {
		        	String msg;
		        	if (tagsEncontradas < tagsEsperadas) {
		        		msg = "Poucas tags no campo de visão, encontrado: " + tagsEncontradas + ", esperado: " + tagsEsperadas;
		        	} else {
		        		msg = "Muitas tags no campo de visão, encontrado: " + tagsEncontradas + ", esperado: " + tagsEsperadas;
		        	}
		        	logger.warn("[STEP 1] Validação falhou: {}", msg);
		        	Platform.runLater(() -> {
		            	appStatusMessager.warning("Gravando EPC de erro na tag...");
	        		});
		        	ReaderResult readerResult = reader.gravaEpc(DadosGravacao.getError01EPC().toString());
		        	logger.info("[STEP 1] Gravado Error01 em {} tags", readerResult.getTagsLidas().size());
		        	Platform.runLater(() -> {
            			appStatusMessager.warning(msg);
            			row.getStyleClass().add("write-warning");
	        		});
		        	return;
		        }

		        // Capturar TIDs para envio ao servidor
		        List<String> capturedTids = preValidation.getTagsLidas().stream()
		                .map(Tag::getTid)
		                .filter(tid -> tid != null && !tid.isEmpty())
		                .distinct()
		                .collect(Collectors.toList());
		        // TIDs are taken from the raw reads with null, empty and repeated values dropped,
		        // and are sent to the server with the EPC in step 4.
		        logger.info("[STEP 1] TIDs capturados: {}", capturedTids);
		        
		        // === STEP 2: Gravar EPC nas tags ===
		        Platform.runLater(() -> appStatusMessager.info("Gravando EPC na tag..."));
		        logger.info("[STEP 2] Gravando EPC={}", epc);
		        ReaderResult writeResult = reader.gravaEpc(epc);
		        logger.info("[STEP 2] gravaEpc retornou codigo={}, tagsLidas={}", writeResult.getCodigo(), writeResult.getTagsLidas().size());
		        for (Tag t : writeResult.getTagsLidas()) {
		            logger.info("[STEP 2]   tag pós-escrita: EPC=[{}] TID=[{}]", t.getEpc(), t.getTid());
		        }
		        // Checked in order: the communication code first, then whether any tag answered;
		        // either failure ends with write-error and no server call.
		        if (writeResult.getCodigo() != 0) {
		        	logger.error("[STEP 2] Erro de comunicação ao gravar, codigo={}", writeResult.getCodigo());
		        	Platform.runLater(() -> {
	        			appStatusMessager.error("Erro ao comunicar-se com o leitor!");
	    	    		row.getStyleClass().add("write-error");
		    		});
		        	return;
		        }
		        if (writeResult.getTagsLidas().isEmpty()) {
		        	logger.error("[STEP 2] Nenhuma tag encontrada após escrita");
		    		Platform.runLater(() -> {
		    			appStatusMessager.error("Não encontrado Tag's para gravar!");
		        		row.getStyleClass().add("write-error");
	    			});
	    			return;
		        }
		        // === STEP 3: Verificar se as tags ficaram com o novo EPC ===
		        Platform.runLater(() -> appStatusMessager.info("Verificando gravação..."));
		        boolean erroAoGravarTags = false;
		        // Spaces, colons, hyphens and letter case are ignored, so an expected "30-14:AB"
		        // matches a tag read as "3014ab".
		        String cleanEpc = epc.replaceAll("[ :-]", "");
		        // Every tag returned by the write must carry the new EPC; a single mismatch fails
		        // the whole write.
		        for (Tag tagVerificada : writeResult.getTagsLidas()) {
		            String cleanTagEpc = tagVerificada.getEpc().replaceAll("[ :-]", "");
		            if (!cleanTagEpc.equalsIgnoreCase(cleanEpc)) {
		                erroAoGravarTags = true;
		                logger.error("[STEP 3] EPC incorreto! esperado=[{}] lido=[{}]", cleanEpc, cleanTagEpc);
		            }
		        }
		        
		        // On failure the tags get the Error01 EPC and the row is marked write-error,
		        // prompting a rewrite.
		        if (erroAoGravarTags) {
		        	logger.error("[STEP 3] Verificação falhou, gravando Error01");
		        	ReaderResult readerResult = reader.gravaEpc(DadosGravacao.getError01EPC().toString());
		        	logger.info("[STEP 3] Gravado Error01 em {} tags", readerResult.getTagsLidas().size());
		    		Platform.runLater(() -> {
		    			appStatusMessager.error("Erro ao gravar Tag's, REGRAVE!");
		        		row.getStyleClass().add("write-error");
	    			});
		    		return;
		    	}
		        
		        // === STEP 4: Sucesso — enviar ao servidor ===
		        logger.info("[STEP 4] Gravação OK, enviando ao servidor. TIDs={}", capturedTids);
        		// The server call is created and started on the FX thread; the worker thread does
        		// not wait for it, so the in-progress flag is cleared without waiting for the
        		// server answer.
        		Platform.runLater(() -> {
                	appStatusMessager.info("Tag's gravadas! Atualizando dados no servidor...");
	                GravacaoService gravacaoService = new GravacaoService(funcionario.getMatricula(), epc, capturedTids);
	                gravacaoService.setOnSucceeded((event) -> {
	                	GravacaoResponse response = (GravacaoResponse) event.getSource().getValue();
	                	logger.info("[STEP 4] Gravação registrada com sucesso: {}", response.getMensagem());
	                	appStatusMessager.success(response.getMensagem());
	                	row.getStyleClass().add("write-success");
	                });
	                // If the server call fails, the tags already hold the employee's EPC, so this
	                // handler writes Error02 over them and marks the row write-warning.
	                gravacaoService.setOnFailed((event) -> {
	                	String exceptionMessage = event.getSource().getException().getMessage();
	                	logger.error("[STEP 4] Erro ao registrar no servidor: {}", exceptionMessage);
	                	appStatusMessager.warning(exceptionMessage);
	                	row.getStyleClass().add("write-warning");
	                	Alerts.title("").appModal().warning("Ops, Ocorreu um erro!", exceptionMessage).show();
	                	ReaderResult readerResult = reader.gravaEpc(DadosGravacao.getError02EPC().toString());
	                	logger.debug(" Gravando Erro 02 em {} tags", readerResult.getTagsLidas().size());
	                });
	                gravacaoService.start();
	    		});
        	} catch(Exception ex) {
	    		// Any exception in the steps above, including from the reader, ends here with
	    		// write-error; the finally block still clears the flag.
	    		logger.error("[WRITE] Erro inesperado na gravação", ex);
	    		Platform.runLater(() -> {
        			appStatusMessager.error("Erro inesperado: " + ex.getMessage());
        			row.getStyleClass().add("write-error");
    			});
	    		return;
    		} finally {
    			// Runs on every exit path, including each early return, so a failed write does not
    			// leave writing blocked.
    			gravacaoEmAndamento = false;
    			logger.info("=== FIM GRAVAÇÃO ===");
    		}
        });
        // A daemon thread does not keep the JVM running if the application closes during a write.
        thread.setDaemon(true);
        thread.start();
	}

    /**
     * Fills the label template with the employee's data and sends it to the default printer, all
     * on the FX thread; the row argument is not used.
     */
    void printLabel(Funcionario funcionario, TableRow<Funcionario> row) {
        // Returns null when the system has no default printer; that case is reported and nothing
        // is printed.
        PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
        if (printService == null) {
            String headerText = "Ops. Erro ao imprimir!";
            Alerts.title("Epc Inválido").error(headerText, "Nenhuma impressora padrão configurada!").show();
            appStatusMessager.error(headerText);
            return;
        }
        DocPrintJob job = printService.createPrintJob();
        appStatusMessager.info("Imprimindo Etiqueta!");
        try {
            String labelData = getLabelTemplate();
            // Placeholders are replaced by regex. [id] uses the registration number and falls back
            // to getId() as text only when that number is null; null sector fields become empty
            // text.
            labelData = labelData.replaceAll("\\[id\\]", funcionario.getMatricula() != null ? funcionario.getMatricula() : String.valueOf(funcionario.getId()));
            labelData = labelData.replaceAll("\\[nome\\]",  funcionario.getNome());
            labelData = labelData.replaceAll("\\[codigoSetor\\]",  funcionario.getCodigoSetor() != null ? funcionario.getCodigoSetor() : "");
            labelData = labelData.replaceAll("\\[nomeSetor\\]",  funcionario.getNomeSetor() != null ? funcionario.getNomeSetor() : "");
            // [epc] gets the same EPC the write button would produce, or empty text when the
            // registration number has no digits.
            String labelEpc = (funcionario.getMatricula() != null &&
                    !funcionario.getMatricula().replaceAll("[^0-9]", "").isEmpty())
                    ? EpcUtil.gerarEpc(funcionario.getMatricula())
                    : "";
            labelData = labelData.replaceAll("\\[epc\\]",  labelEpc);
            logger.debug("Label: " + labelData);
            logger.debug("Enviando para impressora " + job.getPrintService().getName());
            PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
            pras.add(new Copies(1));

            // AUTOSENSE lets the print service detect the data format from the bytes; the filled
            // template is sent as-is, one copy.
            DocFlavor flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE;
            Doc doc = new SimpleDoc(labelData.getBytes("UTF-8"), flavor, null);
            job.print(doc, pras);
            appStatusMessager.success("Etiqueta impressa com sucesso! ");
        } catch (IOException e) {
            String headerText = "Ops. Erro ao imprimir!";
            Alerts.title("Epc Inválido").error(headerText, ExceptionUtils.getMessage(e)).show();
            appStatusMessager.error(headerText);
        } catch (PrintException e) {
            String headerText = "Ops. Erro ao imprimir!";
            Alerts.title("Epc Inválido").error(headerText, ExceptionUtils.getMessage(e)).show();
            appStatusMessager.error(headerText);
        }
        logger.debug("Termino");
    }

    /**
     * Reads ./labelTemplate.txt relative to the process working directory; the buffer is sized
     * from available(), filled by a single read() and decoded as UTF-8.
     */
    private String getLabelTemplate() throws IOException {
        FileInputStream fileInputStream = new FileInputStream("./labelTemplate.txt");
        byte[] fileData = new byte[fileInputStream.available()];
        fileInputStream.read(fileData);
        fileInputStream.close();
        return new String(fileData, "UTF-8");
    }

    /**
     * Adds a listener to each column that only logs the old and new widths; unlike trackWidth it
     * stores nothing.
     */
    public void addColumsChangeListener(TableView<?> table) {
        logger.debug("addColumsChangeListener " + table.getId());
        logger.debug(" columns: " + table.getColumns().size());
        table.getColumns().forEach(column -> {
            column.widthProperty().addListener((observable, oldValue, newValue) -> {
                logger.debug(column.getId() + "  ");
                logger.debug(" Observable: " + observable + " De: " + oldValue + " para: " + newValue);
            });
        });
    }

    /**
     * Applies the stored or default widths first, then saves every later width change, so the next
     * start restores the width the user left. The raw TableColumn type lets it take columns of any
     * value type.
     */
    public void trackWidth(TableColumn column, double minWidth, double prefWidth, double maxWidth) {
        logger.debug("ADDING LISTENSER TO " + column.getId());
        defineTableColumnWidths(column, minWidth, prefWidth, maxWidth);
        column.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                String key = getPropertyKey(column, "width");
                logger.debug(key + " De: " + oldValue + " para: " + newValue);
                AppPrefs.setDouble(key, newValue.doubleValue());
            }
        });
    }

    private void defineTableColumnWidths(TableColumn column, double minWidth, double prefWidth, double maxWidth) {
        logger.debug("defineTableColumnWidths min: " + minWidth + ", pref: " + prefWidth + "max: " + maxWidth);
        String key = getPropertyKey(column, "width");
        // A stored width takes precedence over prefWidth; for example, a saved 180 for the name
        // column replaces its 200 default, within the min and max set below.
        Double newWidth = AppPrefs.getDouble(key, prefWidth);
        logger.debug(key + " De: " + column.getWidth() +" para: " + newWidth);
        column.setMinWidth(minWidth);
        column.setPrefWidth(newWidth);
        column.setMaxWidth(maxWidth);
    }


    /**
     * Builds keys of the form tableId.columnId.name, so table "tbl" and column "nome" give
     * "tbl.nome.width"; the column must already be inside a TableView, as FXML columns are when
     * initialize runs.
     */
    private String getPropertyKey(TableColumn column, String name) {
        TableView parent = (TableView) column.tableViewProperty().get();
        return parent.getId() + "." + column.getId() + "."+ name;
    }

}
