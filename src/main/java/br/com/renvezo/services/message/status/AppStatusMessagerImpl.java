/*
 * Spring service that wraps each text in a StatusMessage of the matching type and passes it to one
 * listener, synchronously and on the caller's thread. The listener starts as the console-printing
 * default, and setListener may later replace it, so messages sent before that replacement still go
 * to standard output.
 */
package br.com.renvezo.services.message.status;

import br.com.renvezo.util.StatusMessage;

import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Log4j2 
@Service
public class AppStatusMessagerImpl implements AppStatusMessager {
    /**
     * Starts with a default listener so that dispatch calls made before setListener never hit a
     * null listener.
     */
    private AppStatusListener listener = new DefaultAppStatusMessageListener();

    public AppStatusMessagerImpl() {
        log.debug("AppStatusMessage CREATED [{}]", Thread.currentThread().getId());
    }

    @Override
    public void setListener(AppStatusListener listener) {
        log.debug("setListener ");
        // A null argument is only logged and the current listener is kept, so the four dispatch
        // methods can rely on a non-null listener.
        if (listener != null) {
            log.debug("setListener Type: {}", listener.getClass().getName());
            this.listener = listener;
        } else {
            log.error("trying to set a null listener!");
        }
    }

    @Override
    public void success(String message) {
        log.debug("showSuccess [{}]: {}", Thread.currentThread().getId(), message);
        listener.onAppStatusMessage(StatusMessage.success(message));
    }

    @Override
    public void info(String message) {
        log.debug("showInfo [{}]: {}", Thread.currentThread().getId(), message);
        listener.onAppStatusMessage(StatusMessage.info(message));
    }

    @Override
    public void warning(String message) {
        log.debug("showWarning [{}]: {}", Thread.currentThread().getId(), message);
        listener.onAppStatusMessage(StatusMessage.warning(message));
    }

    @Override
    public void error(String message) {
        log.debug("showError [{}]: {}", Thread.currentThread().getId(), message);
        listener.onAppStatusMessage(StatusMessage.error(message));
    }
}
