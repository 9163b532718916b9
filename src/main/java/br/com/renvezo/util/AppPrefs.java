/*
 * Static wrapper over the user Preferences node of GravadorRfid's package, so values persist
 * between runs of the application.
 */
package br.com.renvezo.util;

import br.com.renvezo.GravadorRfid;

import java.util.prefs.Preferences;

public class AppPrefs {
    private static final Preferences prefs = Preferences.userNodeForPackage(GravadorRfid.class);

    public static void setString(String name, String value) {
        prefs.put(name, value);
    }

    public static String getString(String name, String defaultValue) {
        return prefs.get(name, defaultValue);
    }
    
    public static void setDouble(String name, Double value) {
        // The Double is unboxed, so passing a null value throws a NullPointerException.
        prefs.putDouble(name, value);
    }
    
    public static Double getDouble(String name, Double value) {
        // Returns the given default when the key is absent or its stored value cannot be parsed as
        // a double.
        return prefs.getDouble(name, value);
    }
}
