/*
 * Controls the main window. On initialize it becomes the listener for status messages, shows the
 * app version, starts a background update check and loads the employee view. Toolbar actions swap
 * views in the center of the BorderPane, loading FXML with Spring's getBean as the controller
 * factory so those controllers receive their injected services. The login button toggles between a
 * modal login dialog and logout. grava writes an EPC through a freshly obtained reader on a
 * background Task and posts the result back to the JavaFX thread.
 */
package br.com.renvezo.controllers;

import br.com.renvezo.DadosGravacao;
import br.com.renvezo.GravadorRfid;
import br.com.renvezo.config.AppPrefererences;
import br.com.renvezo.drivers.RFCReader;
import br.com.renvezo.drivers.ReaderFactory;
import br.com.renvezo.services.ApplicationManifestService;
import br.com.renvezo.services.AtualizacaoService;
import br.com.renvezo.services.AuthService;
import br.com.renvezo.services.message.status.AppStatusListener;
import br.com.renvezo.services.message.status.AppStatusMessager;
import br.com.renvezo.util.Alerts;
import br.com.renvezo.util.StatusMessage;
import br.com.renvezo.vo.UsuarioInfo;
import br.com.jalrizo.rfid.middleware.impinj.ReaderResult;

import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;

@Controller
public class MainController implements AppStatusListener, ApplicationContextAware {
    
    Logger log = LoggerFactory.getLogger(MainController.class);
   
    @FXML
    private BorderPane root;

    @FXML
    private AnchorPane topPane;

    @FXML
    private AnchorPane logoContainer;

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private ToolBar tlBrMain;

    @FXML
    private Button btnShowFuncionarios;

    @FXML
    private Button btnShowLeitura;

    @FXML
    private Button btnShowConfiguracao;

    @FXML
    private Button btnLogin;

    @FXML
    private Button btnSair;

    @FXML
    private Label lblStatusMessage;

    @FXML
    private Label lblAppVersion;

    @FXML
    private Label lblNovaVersao;

    /**
     * Reassigned with a new reader from ReaderFactory on every grava call.
     */
    private RFCReader reader;
    
    @Autowired
    private AppStatusMessager appStatusMessager;

    @Autowired
    private ApplicationManifestService appManifestService;

    @Autowired
    private AtualizacaoService atualizacaoService;
    
    /**
     * Set by Spring and used by loadView as the controller factory for child views.
     */
    private ApplicationContext context;

    public MainController(){
        log.info("MainController criado");
    }
    
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
     
    public void initialize() {
      log.info("{} INITIALIZE", this.getClass().getName());  
      // These asserts run only when the JVM has assertions enabled; otherwise a missing fx:id
      // shows up later as a NullPointerException.
      assert tlBrMain != null : "fx:id=\"tlBrMain\" was not injected: check your FXML file 'main.fxml'.";
      assert btnShowFuncionarios != null : "fx:id=\"btnShowFuncionarios\" was not injected: check your FXML file 'main.fxml'.";
      assert btnShowLeitura != null : "fx:id=\"btnShowLeitura\" was not injected: check your FXML file 'main.fxml'.";
      assert btnShowConfiguracao != null : "fx:id=\"btnShowConfiguracao\" was not injected: check your FXML file 'main.fxml'.";
      assert btnSair != null : "fx:id=\"btnSair\" was not injected: check your FXML file 'main.fxml'.";
      assert lblStatusMessage != null : "fx:id=\"lblStatusMessage\" was not injected: check your FXML file 'main.fxml'.";
      assert lblAppVersion != null : "fx:id=\"lblAppMessage\" was not injected: check your FXML file 'main.fxml'.";
      log.debug(" configure listener {}", appStatusMessager);
      // Registered before any message is sent below, so the version banner and the messages from
      // views loaded afterwards reach lblStatusMessage.
      this.appStatusMessager.setListener(this);
      String appVersion = this.appManifestService.getAppVersion();
      String createdBy = this.appManifestService.getCreatedBy();
      this.lblAppVersion.setText(appVersion);
      verificaNovaVersao(appVersion);
      showFuncionarios();
      // Sent after showFuncionarios, so it replaces any status the employee view posted while
      // loading.
      appStatusMessager.success("Desenvolvido por " + createdBy 
              + " - Versão - " + appVersion);
    }

    /**
     * Dispara a checagem de atualização em uma thread separada para não bloquear
     * a inicialização da UI; o aviso aparece na interface quando há nova versão.
     */
    private void verificaNovaVersao(String versaoInstalada) {
        Thread thread = new Thread(() -> {
            Optional<AtualizacaoService.NovaVersao> nova =
                    atualizacaoService.verifica(versaoInstalada);
            // Nothing is shown when verifica returns empty. The UI change is posted with
            // Platform.runLater because this lambda runs on the checker thread.
            nova.ifPresent(versao -> Platform.runLater(() -> mostraAvisoDeNovaVersao(versao)));
        }, "verifica-nova-versao");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs on the JavaFX thread. setManaged(true) makes the label take layout space again, since
     * unmanaged nodes are left out of their parent's layout, and setVisible makes it drawn.
     */
    private void mostraAvisoDeNovaVersao(AtualizacaoService.NovaVersao nova) {
        log.info("Nova versão disponível: {} ({})", nova.versao(), nova.pagina());
        lblNovaVersao.setTooltip(new Tooltip("Versão " + nova.versao()
                + " disponível. Clique para abrir a página de download."));
        lblNovaVersao.setOnMouseClicked(event -> abrePaginaDeDownload(nova));
        lblNovaVersao.setManaged(true);
        lblNovaVersao.setVisible(true);
        appStatusMessager.info("Nova versão disponível: " + nova.versao()
                + " — clique no aviso ao lado da versão para baixar.");
    }

    private void abrePaginaDeDownload(AtualizacaoService.NovaVersao nova) {
        // HostServices is fetched from the application class when the label is clicked; when it is
        // unavailable the link is only logged.
        HostServices hostServices = GravadorRfid.hostServices();
        if (hostServices == null) {
            log.error("Sem HostServices para abrir {}", nova.pagina());
            return;
        }
        log.info("Abrindo página de download: {}", nova.pagina());
        hostServices.showDocument(nova.pagina());
    }

    @Override
    public void onAppStatusMessage(StatusMessage msg){
        try { 
            lblStatusMessage.setTextFill(msg.getFillCollorAsPaint()); 
            lblStatusMessage.setText(msg.getText());
        }catch(Exception exception){
            log.error(ExceptionUtils.getRootCauseMessage(exception));
        }
    }
    

    
    @FXML
    public void handleLogin (){
    	// The button toggles: when logged in it logs out and resets its text; otherwise it opens
    	// the login dialog.
    	if(AuthService.isLoggedIn()) {
    		AuthService.logout();
    		btnLogin.setText("Login");
    		appStatusMessager.info("Logout realizado");
    	} else {
    	    try {
    	        // No controller factory is set on this loader, so FXMLLoader instantiates
    	        // LoginController itself rather than taking it from Spring.
    	        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login.fxml"));
    	        Parent loginRoot = loader.load();
    	        LoginController loginController = loader.getController();

    	        Stage loginStage = new Stage();
    	        loginStage.setTitle("Login - GravadorRFID");
    	        loginStage.setScene(new Scene(loginRoot));
    	        loginStage.setResizable(false);
    	        // showAndWait blocks this handler until the dialog closes, so the flag is read
    	        // only afterwards; closing the dialog without a successful login leaves it false.
    	        loginStage.showAndWait();

    	        if(loginController.isLoginSuccessful()) {
                    UsuarioInfo usuario = AuthService.getUsuario();
                    // Shows the user's name on the button, or "Logado" when AuthService returns no
                    // user info.
                    btnLogin.setText(usuario != null ? usuario.getNome() : "Logado");
    	            appStatusMessager.success("Login realizado com sucesso!");
    	        }
    	    } catch(Exception e) {
    	        log.error("Erro ao abrir tela de login", e);
    	    }
    	}
    }
    
       
    @FXML
    public void handleSair(){
     // Terminates the JVM with status 0 directly, not through Platform.exit.
     System.exit(0);   
    }
    
    
    /**
     * Runs the write off the JavaFX thread. It builds DadosGravacao from the EPC, the current time
     * and true, gets a new reader, writes, and passes the data to retornaDaGravacao on the JavaFX
     * thread. Exceptions are caught inside call and shown as an alert, so they never reach the
     * Task's failed state.
     */
    public void grava(String epc){
        log.debug("Gravando");
        
				Task<Void> task = new Task<>() {
       
                    @Override 
                    public Void call() {

                       try {
                            
                           DadosGravacao dadosGravacao = DadosGravacao.create(epc, new Date(), true);
                           log.debug("DadosGravacao: " + dadosGravacao);
                           
                           reader = ReaderFactory.getReader(AppPrefererences.getReaderType());
                           ReaderResult readerResult = reader.gravaEpc(dadosGravacao.getEpc());
                           // Copies the reader's result code into the data, so the DadosGravacao
                           // handed to retornaDaGravacao carries the write's outcome.
                           dadosGravacao.setErrorCode(readerResult.getCodigo());
                           Platform.runLater(() -> {
                             retornaDaGravacao(dadosGravacao);
                           });
                           log.debug("Resultado: " + readerResult);
                           
                        } catch(Exception e){
                           Platform.runLater(() -> {
                               Alerts.title("Epc Inválido")
                                       .information("EPC inválido", ExceptionUtils.getMessage(e))
                                       .show();
                           });
                       }
                       
                   return null;
                 }
                };
                
            new Thread(task).start();
    }
    /**
     * 
     * @param dadosGravacao retorno da leitora 
     */
    public synchronized  void retornaDaGravacao(DadosGravacao dadosGravacao){
        // Only logs the data, including the error code set in grava.
        log.debug("retornaDaGravacao " + dadosGravacao);
    }
 
  private void loadView(String fxmlName){
        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlName));
        loader.setControllerFactory(context::getBean);
        try {
            root.setCenter(loader.load());
        } catch (IOException e) {
            log.error("Erro ao carregar a tela " + fxmlName, e);
            appStatusMessager.error("Erro ao carregar a tela: " + ExceptionUtils.getMessage(e));
        }
    }
  
    @FXML
    public void showFuncionarios(){
        loadView("/fxml/funcionarios.fxml");
    }
    @FXML
    public void showConfiguracao(){
      loadView("/fxml/configuracao.fxml");
    }

    @FXML
    public void showLeitura(){
      loadView("/fxml/leitura.fxml");
    }
}
