/*
 * Runs SyncClient once between a client root and a served root that share some names, then checks
 * that both roots hold the same four files with the same text and times.
 */
package almevan.jsync;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SyncClient synchronizes both ways with the service, newer copy wins. */
class SyncClientTest {

	@TempDir
	File tmp;

	@Test
	void both_roots_end_with_every_file_and_the_newer_copy_wins() throws Exception {
		long now = System.currentTimeMillis(), hour = 3600000;
		File server_root = new File(tmp, "server"), dir = new File(tmp, "client"), root = new File(dir, "root");
		// Times per name: a.txt is newer on the server (1 h against 2 h ago), so its text comes
		// down; sub/b.txt is newer here (2 h against 3 h), so its text goes up; mine.txt and
		// ldir/d.txt exist only here and go up.
		Harness.write(server_root, "a.txt", "server a", now - hour);
		Harness.write(server_root, "sub/b.txt", "server b", now - 3 * hour);
		Harness.write(root, "mine.txt", "mine", now - 4 * hour);
		Harness.write(root, "ldir/d.txt", "client d", now - 5 * hour);
		Harness.write(root, "a.txt", "client a", now - 2 * hour);
		Harness.write(root, "sub/b.txt", "client b", now - 2 * hour);
		new File(server_root, "clash").mkdir(); // a folder there, a newer file here: the upload fails
		new File(server_root, "clash").setLastModified(now - 3 * hour);
		Harness.write(root, "clash", "mine", now);
		int port = Harness.start_service(server_root);

		Harness.sync_once("almevan.jsync.client.SyncClient", dir, port, "");
		// The upload of clash, which is newer here, meets a folder on the server and fails, yet
		// the synchronization still completes.
		assertTrue(Files.readString(new File(dir, "log.txt").toPath()).contains("UPLOAD was not successful for clash"));

		String[][] expected = {{"a.txt", "server a"}, {"sub/b.txt", "client b"}, {"mine.txt", "mine"}, {"ldir/d.txt", "client d"}};
		for (String[] e : expected) {
			File ours = new File(root, e[0]), theirs = new File(server_root, e[0]);
			assertEquals(e[1], Files.readString(ours.toPath()), e[0]);
			assertEquals(e[1], Files.readString(theirs.toPath()), e[0]);
			assertEquals(ours.lastModified(), theirs.lastModified(), 2000, e[0]);
		}
	}
}
