/*
 * Publishes status text at one of four severity levels to a single listener that callers can
 * replace.
 */
package br.com.renvezo.services.message.status;

public interface AppStatusMessager {
    void setListener(AppStatusListener listener);

    void success(String text);

    void info(String text);

    void warning(String text);

    void error(String text);
}
