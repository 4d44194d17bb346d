/*
 * Resolves names through this class's class loader, so a name is taken from the classpath root and
 * must not start with a slash.
 */
package org.zalbenia.core.util;

import java.io.InputStream;
import java.net.URL;

/**
 * Finds the back end's resources on the classpath.
 */
public class ResourceLoader {

	/**
	 * @return The resource's contents, or null when there is no such resource
	 */
	public static InputStream getResourceAsStream(String name) {
		return ResourceLoader.class.getClassLoader().getResourceAsStream(name);
	}

	/**
	 * @return The resource's URL, or null when there is no such resource
	 */
	public static URL getResourceAsURL(String name) {
		return ResourceLoader.class.getClassLoader().getResource(name);
	}
}
