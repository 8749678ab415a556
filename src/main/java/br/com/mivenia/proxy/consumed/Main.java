/*
 * Command-line entry point that checks for six arguments, starts the proxy with them and prints
 * its status, with a shutdown hook that stops the proxy when the JVM exits.
 */
package br.com.mivenia.proxy.consumed;

public class Main {

	public static void main(String[] args) {
		if(args.length != 6) {
			System.err.println("uso: java -jar proxy.jar <gatewayHost> <gatewayPort> <token> <keepAliveSeconds> <loopbackHost> <loopbackPort>");
			System.exit(1);
		}
		// Loads log4j.properties, whose RollingFileAppender makes the logs folder.
		org.apache.log4j.Logger.getRootLogger();
		
		ProxyConsumed proxy = new ProxyConsumedImpl();
		Runtime.getRuntime().addShutdownHook(new Thread(proxy::parar));
		// Integer.parseInt throws NumberFormatException on a non-numeric port or keep-alive,
		// ending main before any status is printed.
		proxy.iniciar(args[0], Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]), args[4], Integer.parseInt(args[5]));
		System.out.println(proxy.getStatus());
	}
}
