/*
 * Integration tests that run the stub gateway as a separate JVM and act as a user on its public
 * port. A reader thread feeds the gateway's output lines into a queue, and await consumes them to
 * wait for events such as connect, keep-alive and disconnect. setUp must run before startGateway,
 * since the gateway's ports, token and keystore path come from args.
 */
package br.com.mivenia.proxy.consumed;

import static br.com.mivenia.proxy.consumed.GatewayConnectionStatus.*;
import static org.junit.Assert.*;

import br.com.mivenia.proxy.util.SystemProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyConsumedImplTest {
	
	private static final InetAddress LO = InetAddress.getLoopbackAddress();
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	private final ProxyConsumedImpl proxy = new ProxyConsumedImpl();
	private final BlockingQueue<String> gatewayLines = new LinkedBlockingQueue<>();
	private Process gateway;
	private String[] args;
	
	@Before
	public void setUp() throws Exception {
		// The order is tunnel port, public port, token and keystore path, the same order as the
		// stub gateway's arguments.
		args = new String[] { "" + freePort(), "" + freePort(), "segredo", tmp.getRoot() + "/gateway.p12" };
		// Points the JVM's default truststore at the keystore the gateway generates, with the same
		// password.
		System.setProperty("javax.net.ssl.trustStore", args[3]);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}
	
	@After
	public void tearDown() {
		proxy.parar();
		if(gateway != null) gateway.toHandle().destroy();
		// ENABLE_TRACE is a mutable static, so it is reset to keep tracing off for other tests.
		SystemProperties.ENABLE_TRACE = 0;
	}
	
	@Test
	public void semGatewayFicaIniciadoSemConexao() throws Exception {
		long inicio = System.currentTimeMillis();
		// Nothing listens on that port, yet iniciar must return within 15 seconds and leave the
		// status STARTED_BUT_NOT_CONNECTED.
		proxy.iniciar("localhost", freePort(), "token", 0, "localhost", 1);
		assertTrue(System.currentTimeMillis() - inicio < 15000);
		assertEquals(STARTED_BUT_NOT_CONNECTED, proxy.getStatus());
		proxy.parar();
		assertEquals(STOPPED, proxy.getStatus());
	}
	
	@Test
	public void fechaOTunelSemServicoLocal() throws Exception {
		startGateway();
		// The local port is free and unused, so forwarding fails and the proxy closes the tunnel.
		proxy.iniciar("localhost", Integer.parseInt(args[0]), "segredo", 0, "localhost", freePort());
		await("client connected");
		// The gateway answers a dropped tunnel with an empty byte array, so the user reads "".
		assertEquals("", request(args[1], "ola"));
		await("client disconnected");
	}
	
	@Test
	public void encaminhaMantemVivoEReconecta() throws Exception {
		SystemProperties.ENABLE_TRACE = 1;
		try (ServerSocket local = new ServerSocket(0, 50, LO)) {
			// The local service answers each request upper-cased, then closes.
			new Thread(() -> {
				while(true) {
					try (Socket s = local.accept()) {
						byte[] b = new byte[100];
						int n = s.getInputStream().read(b);
						// The request is read once, up to 100 bytes. The socket closes at the end
						// of the try, which is what makes the proxy send the answer.
						s.getOutputStream().write(new String(b, 0, n).toUpperCase().getBytes());
					} catch (Exception e) {
						// Ends the thread, for example once the local socket is closed at the end
						// of the test.
						return;
					}
				}
			}).start();
			startGateway();
			proxy.iniciar("localhost", Integer.parseInt(args[0]), "segredo", 1, "localhost", local.getLocalPort());
			// This expects iniciar to have connected before it returns when the gateway is up.
			assertEquals(STARTED_AND_CONNECTED, proxy.getStatus());
			await("client connected");
			
			// The timestamp makes the text unique, so content left over from earlier runs can't
			// satisfy the log-file checks.
			String texto = "pedido" + System.nanoTime();
			assertEquals("OLA", request(args[1], "ola"));
			assertEquals(texto.toUpperCase(), request(args[1], texto));
			// Request files must hold the text as sent, and response files must hold its
			// upper-case form.
			for(String f : new String[] { "logRequest", "logRequestFF", "logResponse", "logResponseFF" }) {
				String esperado = f.startsWith("logRequest") ? texto : texto.toUpperCase();
				assertTrue(f, Files.readString(Path.of(f + ".txt")).contains(esperado));
			}
			// With keepAlive set to 1, an idle second should produce a zero-length frame, which
			// the gateway prints as keepalive.
			await("keepalive");
			
			// The gateway restarts on the same ports, and the proxy must reconnect without being
			// called again.
			gateway.toHandle().destroy();
			gateway.waitFor();
			startGateway();
			await("client connected");
			assertEquals("DE NOVO", request(args[1], "de novo"));
			
			proxy.parar();
			assertEquals(STOPPED, proxy.getStatus());
			await("client disconnected");
		}
	}
	
	private void startGateway() throws Exception {
		// Runs the stub as a single-file source program, with a path relative to the working
		// directory.
		gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/Gateway.java", args[0], args[1], args[2], args[3])
				.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(gateway.getInputStream()));
		new Thread(() -> out.lines().forEach(gatewayLines::add)).start();
		// Waiting for listening ensures both ports are bound before the proxy or a user connects.
		await("listening");
	}
	
	private void await(String prefixo) throws InterruptedException {
		String line;
		do {
			// Lines without the prefix are dropped, so each line satisfies at most one await. The
			// 20-second limit restarts with every line read.
			line = gatewayLines.poll(20, TimeUnit.SECONDS);
			assertNotNull("o gateway nao escreveu " + prefixo, line);
		} while(!line.startsWith(prefixo));
	}
	
	private static String request(String port, String texto) throws Exception {
		try (Socket s = new Socket(LO, Integer.parseInt(port))) {
			s.setSoTimeout(20000);
			s.getOutputStream().write(texto.getBytes());
			// Reads until the gateway closes the user socket, for up to 20 seconds per read.
			return new String(s.getInputStream().readAllBytes());
		}
	}
	
	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a port, which is released when the socket closes.
		try (ServerSocket s = new ServerSocket(0, 50, LO)) {
			return s.getLocalPort();
		}
	}
}
