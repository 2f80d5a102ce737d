package almevan.jsync;

import almevan.server.ClientConnection;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the service behind the licence check, as Server.listen() does,
 * and runs the client programs in their own JVM from their main.
 */
class Harness {

	// Serves 'root' on a loopback port; call it before anything loads Manager.
	static int start_service(File root) throws Exception {
		// Ends with a separator, like the root_folder written to client.ini.
		System.setProperty("almevan.jsync.root_folder", root.getAbsolutePath() + File.separator);
		// Port 0 picks a free port; binding to localhost keeps the service off other interfaces.
		ServerSocket server_socket = new ServerSocket(0, 5, InetAddress.getByName("localhost"));
		Thread listener = new Thread(() -> {
			try {
				while (true) {
					Socket client_socket = server_socket.accept();
					// One thread per accepted connection, so a client waiting on its reply never
					// blocks the next accept.
					new Thread(new ClientConnection("test", client_socket, "almevan.jsync.server.JSyncService")).start();
				}
			} catch (Exception e) {
			}
		});
		// The accept loop never returns, so only a daemon thread lets the test JVM exit.
		listener.setDaemon(true);
		listener.start();
		return server_socket.getLocalPort();
	}

	// Writes dir/client.ini, root folder dir/root, and starts the client program with it; its output goes to dir/out.txt.
	static Process start_client(String main_class, File dir, int port, String settings) throws Exception {
		File ini = new File(dir, "client.ini");
		FileWriter writer = new FileWriter(ini);
		// The caller's settings come last; tests rely on a repeated key there replacing these
		// defaults, as MirrorTest's interval=0 does.
		writer.write("almevan.client.hostname=localhost\nalmevan.client.port=" + port + "\nalmevan.client.timeout=1\nalmevan.client.jsync.interval=5"
				+ "\nalmevan.jsync.root_folder=" + new File(dir, "root") + File.separator + "\n" + settings);
		writer.close();
		// The JVM and class path of the test run, so the client main class is found.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// stderr is merged into out.txt, which tests search for the client's messages.
		return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), main_class, ini.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
	}

	// Runs one synchronization of a client that logs to dir/log.txt, then stops it; gives its root folder.
	static File sync_once(String main_class, File dir, int port, String settings) throws Exception {
		File root = new File(dir, "root");
		root.mkdirs();
		// The client is told to log into dir, where log.txt is polled below.
		Process client = start_client(main_class, dir, port, settings + "\nalmevan.client.log=" + dir.getAbsolutePath() + "\n");
		File log = new File(dir, "log.txt");
		try {
			// Polls every 100 ms for about 30 s.
			for (int i = 0; i < 300; i++) {
				if (log.exists() && Files.readString(log.toPath()).contains("synchronization completed")) return root;
				Thread.sleep(100);
			}
			// fail always throws; the return only satisfies the compiler.
			return fail("no synchronization completed in " + log);
		} finally {
			// Stops the client even when the wait fails, and waits so its files are closed before
			// the temp folder goes.
			client.destroy();
			client.waitFor();
		}
	}

	/**
	 * Writes text to root/name and sets its modification time.
	 */
	static File write(File root, String name, String text, long modified) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		// Set after writing, since writing resets the modification time.
		f.setLastModified(modified);
		return f;
	}
}
