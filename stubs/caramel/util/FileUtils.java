/*
 * Stand-in for the outside utility library "caramel", which no package registry serves. It holds
 * only the member the data service calls, and hands the work on to commons-io.
 */
package caramel.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String getInputStreamAsString(InputStream is) throws IOException {
		try {
			return IOUtils.toString(is, StandardCharsets.UTF_8);
		} finally {
			is.close();
		}
	}
}
