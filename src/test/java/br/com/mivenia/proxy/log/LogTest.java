/*
 * Checks that FileLogger writes nothing unless ENABLE_TRACE is nonzero, checks the exact text it
 * writes, and checks that RollingFileAppender creates missing parent folders.
 */
package br.com.mivenia.proxy.log;

import static org.junit.Assert.*;

import br.com.mivenia.proxy.util.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void gravaSomenteComTraceLigado() throws Exception {
		Path file = Path.of("logResponse.txt");
		// Deleting the file first keeps an earlier run's output from deciding the result.
		Files.deleteIfExists(file);
		FileLogger.logResponse("abc".getBytes());
		assertFalse(Files.exists(file));
		
		SystemProperties.ENABLE_TRACE = 1;
		try {
			FileLogger.logResponse("abc".getBytes());
		} finally {
			// The reset happens in finally, so later tests run with tracing off even if this one
			// fails.
			SystemProperties.ENABLE_TRACE = 0;
		}
		// The payload sits between two marker lines, with one newline before and two after.
		assertEquals("\n<< --------------------- >>\nabc\n<< --------------------- >>\n\n", Files.readString(file));
	}
	
	@Test
	public void appenderCriaAPastaDoArquivo() throws Exception {
		// Neither a nor b exists in the fresh temporary folder, so setFile has to create both.
		File file = new File(tmp.getRoot(), "a/b/proxy.log");
		RollingFileAppender appender = new RollingFileAppender();
		appender.setFile(file.getPath(), true, false, 8192);
		appender.close();
		assertTrue(file.isFile());
	}
}
