/*
 * Static access to the app's settings in the java.util.prefs user node for GravadorRfid's package.
 * Each setting has a key constant, a getter with a default, and a setter, and the values persist
 * between runs. Server and site URLs are normalised to end with a slash.
 */
package br.com.renvezo.config;

import br.com.renvezo.GravadorRfid;

import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPrefererences {

	private final static Logger log = LoggerFactory.getLogger(AppPrefererences.class);
	
	private static Preferences prefs = Preferences.userNodeForPackage(GravadorRfid.class);
	
	private static final String SITE_APPS = "siteApps";
	private static final String READER_TYPE = "readerType";
	private static final String READER_IDENTIFIER = "readerIdentifier";
	private static final String SERVER_ADDRESS = "serverAddress";
	private static final String TAGS_PER_PERSON = "tagsPerPerson";
	private static final String PAGE_SIZE = "pageSize";
	private static final String NUMBER_OF_TAGS = "numberOfTags";
	private static final String TX_POWER = "txPower";

	public static String getSiteApps() {
		String site = prefs.get(SITE_APPS, "https://apps.example").trim();
		return site.endsWith("/") ? site : (site + "/");
	}

	public static void setReaderType(String readerType) {
		prefs.put(READER_TYPE, readerType);
	}

	public static String getReaderType() {
		return prefs.get(READER_TYPE, "MINIPAD");
	}
	
	public static void setReaderIdentifier(String readerIdentifier) {
		prefs.put(READER_IDENTIFIER, readerIdentifier);
	}

	public static String getReaderIdentifier() {
		// Null when nothing was saved; the settings controller may also store an empty string
		// here.
		return prefs.get(READER_IDENTIFIER, null);
	}

	/**
	 * Blank input is dropped, so the stored address is kept. Otherwise the input is trimmed and
	 * gets a trailing slash, e.g. " host:8080 " becomes "host:8080/". Null input throws
	 * NullPointerException.
	 */
	public static void setServerAddress(String serverAddress) {

		String address = serverAddress.trim();

		if (address.length() > 0) {

			if (!address.endsWith("/")) {
				address += "/";
			}

			prefs.put(SERVER_ADDRESS, address);

		}

	}

	public static String getServerAddress() {
		return prefs.get(SERVER_ADDRESS, null);
	}

	public static String getServerAddressHttps() {
		String address = getServerAddress();
	    if (address == null || address.trim().isEmpty()) return address;

	    address = address.trim();

	    address = address.replaceFirst("(?i)^https?://", "");

	    if (!address.endsWith("/")) {
	        address += "/";
	    }

	    return "https://" + address;
	}

	public static int getTagsPerPerson() {
		return prefs.getInt(TAGS_PER_PERSON, 2);
	}

	public static void setTagsPerPerson(int tags) {
		prefs.putInt(TAGS_PER_PERSON, tags);
	}
	
	public static int getPageSize() {
		return prefs.getInt(PAGE_SIZE, 10);
	}
	
	public static void setPageSize(final int size) {
		prefs.putInt(PAGE_SIZE, size);
	}
	
	public static int getNumberOfTags() {
		return prefs.getInt(NUMBER_OF_TAGS, 2);
	}
	
	public static void setNumberOfTags(final int numberOfTags) {
		prefs.putInt(NUMBER_OF_TAGS, numberOfTags);
	}

	/**
	 * Stored in hundredths of a dBm; the default 2300 is 23 dBm.
	 */
	public static int getTxPower() {
		return prefs.getInt(TX_POWER, 2300);
	}

	public static void setTxPower(int powerCdBm) {
		prefs.putInt(TX_POWER, powerCdBm);
	}
}
