/*
 * Appends raw request and response bytes, each framed by separator lines, to one of four text
 * files in the working directory. The files hold traffic as received and as forwarded. Nothing is
 * written unless SystemProperties.ENABLE_TRACE is non-zero. The public methods are static
 * synchronized on the class, so writes to all four files run one at a time and frames never
 * interleave.
 */
package br.com.mivenia.proxy.log;

import br.com.mivenia.proxy.util.SystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class FileLogger {
	
	private static final Logger LOGGER = Logger.getLogger(FileLogger.class);
	
	private static final String REQUEST_FILE    = "." + File.separator + "logRequest.txt";
	private static final String REQUEST_FF_FILE = "." + File.separator + "logRequestFF.txt";
	private static final String RESPONSE_FILE    = "." + File.separator + "logResponse.txt";
	private static final String RESPONSE_FF_FILE = "." + File.separator + "logResponseFF.txt";
	
	public static synchronized void logRequest(byte[] bytes) {
		log(bytes, REQUEST_FILE);
	}
	
	public static synchronized void logForwardRequest(byte[] bytes) {
		log(bytes, REQUEST_FF_FILE);
	}
	
	public static synchronized void logResponse(byte[] bytes) {
		log(bytes, RESPONSE_FILE);
	}
	
	public static synchronized void logForwardResponse(byte[] bytes) {
		log(bytes, RESPONSE_FF_FILE);
	}
	
	private static void log(byte[] bytes, String fileName) {
		// Checked before any file is opened, so with tracing off there is no file access at all.
		if(SystemProperties.ENABLE_TRACE.intValue() == 0) return;
		
		FileOutputStream fop = null;
		
		try {			
			
            File file = new File(fileName);
            // Append mode keeps earlier frames, and opening the stream creates the file when it is
            // absent.
            fop = new FileOutputStream(file, true);
 
            if (!file.exists()) {
                file.createNewFile();
            }
            
            fop.write("\n<< --------------------- >>\n".getBytes());
            fop.write(bytes);
            fop.write("\n<< --------------------- >>\n\n".getBytes());
 
            fop.flush();
            fop.close();			
		} catch(Exception ex) {
			// Failures are logged and swallowed, so tracing never breaks the caller's request
			// handling.
			LOGGER.error("erro ao gravar logRequest: "+ex.getMessage(), ex);
		} finally {
			try {
				if(fop != null) {
					fop.close();
				}
			} catch (IOException e) {
				
			}
		}
	}
}
