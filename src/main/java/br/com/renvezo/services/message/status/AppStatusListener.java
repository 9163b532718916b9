/*
 * Callback that receives every StatusMessage which a messager dispatches to it.
 */
package br.com.renvezo.services.message.status;

import br.com.renvezo.util.StatusMessage;

public interface AppStatusListener {
    public void onAppStatusMessage(StatusMessage statusMessage);
}
