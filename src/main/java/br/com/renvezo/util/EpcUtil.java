package br.com.renvezo.util;

import org.apache.commons.lang3.StringUtils;

public final class EpcUtil {

    public static final int EPC_LENGTH = 24;

    private EpcUtil() {}

    /**
     * Keeps only the digits, then either truncates them to 24 or left-pads them with zeros. For
     * example, "AB-123" becomes "123", padded to 21 zeros followed by "123". The result is always
     * 24 characters long.
     */
    public static String gerarEpc(String matricula) {
        String apenasNumeros = matricula.replaceAll("[^0-9]", "");
        if (apenasNumeros.length() >= EPC_LENGTH) {
            return apenasNumeros.substring(0, EPC_LENGTH);
        }
        return StringUtils.leftPad(apenasNumeros, EPC_LENGTH, '0');
    }
}
