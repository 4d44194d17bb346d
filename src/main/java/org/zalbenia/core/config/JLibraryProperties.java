/*
 * Loads one classpath properties resource into a static Properties on the first getProperty call,
 * and answers every later lookup from it. The method is synchronized, so concurrent first calls
 * load it only once.
 */
package org.zalbenia.core.config;

import java.io.InputStream;
import java.util.Properties;

import org.zalbenia.core.logging.LogManager;
import org.zalbenia.core.util.ResourceLoader;

/**
 * Settings of the repository back end, read once from the classpath resource SETTINGS.
 */
public class JLibraryProperties {

	public static final String SETTINGS = "zalbenia.properties";

	private static Properties properties;

	/**
	 * @param key
	 *            The setting's name
	 * @return The setting's value, or null when the settings do not name it
	 */
	public static synchronized String getProperty(String key) {
		// A failed read still leaves an empty, non-null Properties, so the read is not retried and
		// every key then gives null.
		if (properties == null) {
			properties = new Properties();
			try {
				InputStream is = ResourceLoader.getResourceAsStream(SETTINGS);
				properties.load(is);
				is.close();
			} catch (Exception e) {
				LogManager.getLoggingService().error(
						"[JLibraryProperties] Error reading " + SETTINGS, e);
			}
		}
		return properties.getProperty(key);
	}
}
