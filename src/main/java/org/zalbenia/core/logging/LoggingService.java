/*
 * Thin wrapper that maps debug, info and error onto the JDK logger's FINE, INFO and SEVERE levels.
 */
package org.zalbenia.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging service of the back end, written to the JDK logger "org.zalbenia.core".
 */
public class LoggingService {

	private Logger logger = Logger.getLogger("org.zalbenia.core");

	/**
	 * FINE is below the JDK's default console level, so these messages stay hidden unless logging
	 * is configured lower.
	 */
	public void debug(String message) {
		logger.fine(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable throwable) {
		logger.log(Level.SEVERE, message, throwable);
	}
}
