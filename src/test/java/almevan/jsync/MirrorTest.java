/*
 * Serves a fixed folder through the service on a loopback port once for the whole class, then runs
 * the client program against it and also speaks the line protocol directly. Each client test uses
 * its own subfolder of the shared temporary folder, so their roots and logs never mix. The files'
 * times are fixed, so the date filter of FETCH_MIRROR has a known outcome.
 */
package almevan.jsync;

import almevan.server.Request;
import almevan.server.Response;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Client mirrors the service's root; the protocol as the service speaks it. */
class MirrorTest {

	static final long OLD = 986205600000L; // 2001-04-02
	/**
	 * 86400000 ms is one day, so NEWER lies 2592000000 ms, thirty days, after OLD.
	 */
	static final long NEWER = OLD + 86400000L * 30; // fixed, so no step of this machine's clock moves the files

	@TempDir
	static File tmp;
	static File server_root;
	static int port;

	@BeforeAll
	static void serve() throws Exception {
		server_root = new File(tmp, "server");
		Harness.write(server_root, "a.txt", "alpha", OLD);
		Harness.write(server_root, "sub/b.txt", "beta", NEWER);
		// This file matches the .bak suffix that the first test ignores.
		Harness.write(server_root, "skip.bak", "ignored", OLD);
		port = Harness.start_service(server_root);
	}

	@Test
	void client_mirrors_server_files_without_ignored_ones() throws Exception {
		File root = Harness.sync_once("almevan.jsync.client.Client", new File(tmp, "mirror"), port, "almevan.client.jsync.ignore0=.bak\n");

		for (String name : new String[] {"a.txt", "sub/b.txt"}) {
			File ours = new File(root, name), theirs = new File(server_root, name);
			assertEquals(Files.readString(theirs.toPath()), Files.readString(ours.toPath()));
			// A delta of 2000 ms lets the times differ slightly, since zip entry times keep only
			// two-second steps.
			assertEquals(theirs.lastModified(), ours.lastModified(), 2000, name);
		}
		assertFalse(new File(root, "skip.bak").exists());
	}

	@Test
	void root_start_limits_the_mirror_to_that_folder() throws Exception {
		File root = Harness.sync_once("almevan.jsync.client.Client", new File(tmp, "start"), port, "almevan.client.jsync.root_start=sub\n");

		assertTrue(new File(root, "sub/b.txt").exists());
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	void client_fetches_again_what_it_could_not_write() throws Exception {
		File dir = new File(tmp, "retry"), blocked = new File(dir, "root/a.txt"), out = new File(dir, "out.txt");
		blocked.mkdirs(); // a folder stands where a.txt goes
		// This interval=0 comes after the interval=5 that start_client writes, and Properties
		// keeps the last value of a repeated key, so the client retries without a wait.
		Process client = Harness.start_client("almevan.jsync.client.Client", dir, port, "almevan.client.jsync.interval=0\n");
		try {
			// Waits at most 30 s for the failed write to be logged before clearing the way; the
			// folder is empty, so it can then be deleted and a later round writes a.txt.
			for (int i = 0; i < 300 && !(out.exists() && Files.readString(out.toPath()).contains("Problem updating a.txt")); i++) Thread.sleep(100);
			blocked.delete();
			for (int i = 0; i < 300 && !blocked.isFile(); i++) Thread.sleep(100);
			assertEquals("alpha", Files.readString(blocked.toPath()));
		} finally {
			client.destroy();
			client.waitFor();
		}
	}

	@Test
	void service_answers_each_command() throws Exception {
		Socket socket = new Socket("localhost", port);
		socket.setSoTimeout(10000);
		Request request = new Request(socket.getInputStream());
		Response response = new Response(socket.getOutputStream());
		assertEquals("READY", request.readHeader());

		response.send("\n");
		assertEquals("ERROR|101|NO_COMMAND", request.readHeader());
		response.send("DOWNLOAD|missing.txt\n"); // refused before any zip data
		assertEquals("ERROR|201|INVALID_PARAMETER", request.readHeader());
		response.send("DOWNLOAD\n");
		assertEquals("ERROR|201|INVALID_PARAMETER", request.readHeader());

		// The reply to GET_TIME is STATUS|900 followed by the service's time in milliseconds,
		// which must fall between the moments before and after the request.
		long before = System.currentTimeMillis();
		response.send("GET_TIME\n");
		ArrayList time = request.getCommand();
		assertEquals("STATUS|900", time.get(0) + "|" + time.get(1));
		long t = Long.parseLong((String) time.get(2));
		assertTrue(t >= before && t <= System.currentTimeMillis());

		response.send("HELLO\n");
		assertEquals("ERROR|102|NO_SUCH_COMMAND", request.readHeader());
		response.send("FETCH_MIRROR|yesterday\n");
		assertEquals("ERROR|201|INVALID_PARAMETER", request.readHeader());

		// This moment is one hour before NEWER: sub/b.txt is newer than it and a.txt, at OLD, is
		// older, so only sub/b.txt should be in the zip.
		String since = new SimpleDateFormat("MM/dd/yyyy/HH:mm:ss").format(new Date(NEWER - 3600000));
		response.send("FETCH_MIRROR|" + since + "\n");
		assertEquals("STATUS|001|SENDING_ZIP", request.readHeader());
		ZipInputStream zip = new ZipInputStream(socket.getInputStream());
		ArrayList names = new ArrayList();
		for (ZipEntry e; (e = zip.getNextEntry()) != null; ) names.add(e.getName());
		assertTrue(names.contains("sub/b.txt"), names.toString());
		assertFalse(names.contains("a.txt"), names.toString());
		socket.close();
	}
}
