/*
 * Holds one LoggingService, created at class load, and returns that same instance to every caller.
 */
package org.zalbenia.core.logging;

/**
 * Hands out the logging service shared by the whole back end.
 */
public class LogManager {

	private static LoggingService loggingService = new LoggingService();

	public static LoggingService getLoggingService() {
		return loggingService;
	}
}
