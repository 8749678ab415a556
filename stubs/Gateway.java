// Stand-in for the gateway server, which can't be had here. Plain JDK, run as
// java stubs/Gateway.java <tunnelPort> <publicPort> <token> <keystoreFile>
// It takes one tunnel at a time over TLS on tunnelPort, checks its token, and passes each user
// connection on publicPort through it as one request frame; the answer frame goes back to the user.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class Gateway {

	static volatile DataOutputStream tunnel;
	static final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

	public static void main(String[] a) throws Exception {
		char[] pw = "changeit".toCharArray();
		if (!new File(a[3]).exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
					"-alias", "gateway", "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", a[3], "-storepass", "changeit").inheritIO().start().waitFor();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(a[3])) {
			ks.load(in, pw);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress lo = InetAddress.getLoopbackAddress();
		ServerSocket tunnels = ssl.getServerSocketFactory().createServerSocket(Integer.parseInt(a[0]), 50, lo);
		ServerSocket users = new ServerSocket(Integer.parseInt(a[1]), 50, lo);
		System.out.println("listening: tunnel " + a[0] + ", public " + a[1]);
		new Thread(() -> serveUsers(users)).start();
		while (true) {
			try (Socket s = tunnels.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				if (!a[2].equals(new String(readFrame(in), StandardCharsets.UTF_8))) {
					System.out.println("token refused");
					continue;
				}
				answers.clear();
				tunnel = new DataOutputStream(s.getOutputStream());
				System.out.println("client connected");
				// Reading here notices a dropped tunnel at once, even with no user connected.
				while (true) {
					byte[] frame = readFrame(in);
					if (frame.length == 0) System.out.println("keepalive");
					else answers.put(frame);
				}
			} catch (IOException e) {
				if (tunnel != null) System.out.println("client disconnected");
				tunnel = null;
				answers.put(new byte[0]); // wakes a user waiting for an answer
			}
		}
	}

	static byte[] readFrame(DataInputStream in) throws IOException {
		byte[] frame = new byte[in.readInt()];
		in.readFully(frame);
		return frame;
	}

	static void serveUsers(ServerSocket users) {
		while (true) {
			try (Socket u = users.accept()) {
				byte[] buf = new byte[65536];
				int n = u.getInputStream().read(buf);
				DataOutputStream t = tunnel;
				if (t == null || n <= 0) continue;
				t.writeInt(n);
				t.write(buf, 0, n);
				t.flush();
				u.getOutputStream().write(answers.take());
			} catch (Exception e) {
				System.out.println("user: " + e);
			}
		}
	}
}
