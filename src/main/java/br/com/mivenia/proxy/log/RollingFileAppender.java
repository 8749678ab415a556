/*
 * Log4j rolling file appender that creates the log file's missing parent directories before log4j
 * opens it, so a path such as logs/proxy.log works where logs does not yet exist.
 */
package br.com.mivenia.proxy.log;

import java.io.File;
import java.io.IOException;

public class RollingFileAppender extends org.apache.log4j.RollingFileAppender {

	private static void initLogging(String fileName) {		
		try {
			File logFile = new File(fileName);
			String parent = logFile.getParent();
			// a file name without a directory has nothing to create
			if (parent == null) {
				return;
			}
			File path = new File(parent); 

			if (!path.exists()) {
				path.mkdirs();
			} 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void setFile(String fileName, boolean append,
			boolean bufferedIO, int bufferSize) throws IOException {
		// Must run before super.setFile opens the file; directory errors are only printed, so they
		// surface as the IOException from that open.
		initLogging(fileName);

		super.setFile(fileName, append, bufferedIO, bufferSize);
	}
}
