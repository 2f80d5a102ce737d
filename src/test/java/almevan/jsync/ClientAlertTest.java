/*
 * Runs the client program in its own JVM against a port where nothing listens, then checks two
 * outcomes: a GreenMail SMTP server receives one alert per configured address, and a connection to
 * the client's stop port makes it exit with status 0.
 */
package almevan.jsync;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** A client whose server is out of reach: the email alert, and the stop port. */
class ClientAlertTest {

	@TempDir
	File tmp;

	/**
	 * Binding port 0 gets a free port from the system, and closing it at once leaves a port number
	 * where connections are refused.
	 */
	static int closed_port() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	@Test
	void unreachable_server_sends_an_alert_to_every_address() throws Exception {
		// Port 25 is the standard SMTP port, which matches email_smtp because that setting names
		// only the host.
		GreenMail mail = new GreenMail(new ServerSetup(25, "localhost", "smtp"));
		mail.start();
		Process client = Harness.start_client("almevan.jsync.client.Client", tmp, closed_port(),
				"almevan.client.jsync.email_smtp=localhost\nalmevan.client.jsync.email_to=ops@localhost,dev@localhost"
				+ "\nalmevan.client.jsync.email_from=jsync@localhost\n");
		try {
			assertTrue(mail.waitForIncomingEmail(30000, 1));
			MimeMessage[] received = mail.getReceivedMessages(); // one copy a recipient
			// The two comma-separated addresses in email_to give two messages.
			assertEquals(2, received.length);
			for (MimeMessage m : received) {
				assertEquals("JSync Alert", m.getSubject());
				assertTrue(GreenMailUtil.getBody(m).contains("Connection refused"));
			}
		} finally {
			client.destroy();
			client.waitFor();
			mail.stop();
		}
	}

	@Test
	void client_exits_when_its_stop_port_is_called() throws Exception {
		Process client = Harness.start_client("almevan.jsync.client.Client", tmp, closed_port(), "");
		try {
			// Retries every 100 ms, at most 300 times, while the client lives, and the first
			// accepted connection ends the loop.
			for (int i = 0; client.isAlive() && i < 300; i++) {
				try {
					new Socket("localhost", 9099).close();
					break;
				} catch (Exception refused) {
					Thread.sleep(100);
				}
			}
			assertTrue(client.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, client.exitValue());
		} finally {
			client.destroy();
		}
	}
}
