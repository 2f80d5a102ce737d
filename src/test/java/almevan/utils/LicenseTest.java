/*
 * Checks License and Server with keys built from the test's own RSA pair, where a key is its 16
 * characters of data followed by the hex of that data's signature.
 */
package almevan.utils;

import almevan.server.Server;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.HexFormat;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The licence check, with keys signed by the test's own RSA pair. */
class LicenseTest {

	static KeyPair pair;

	static String key(String data) throws Exception {
		// The pair is made on the first call only and kept for the class, so the validate test
		// must call key before reading pair.
		if (pair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(512);
			pair = generator.generateKeyPair();
		}
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(pair.getPrivate());
		rsa.update(data.getBytes());
		return data + HexFormat.of().formatHex(rsa.sign());
	}

	@Test
	void server_refuses_to_start_without_a_valid_key() throws Exception {
		Properties params = new Properties();
		// With no key the server refuses with "Invalid license.", and with a key from this pair it
		// refuses with "Expired license.".
		assertEquals("Invalid license.", assertThrows(Exception.class, () -> new Server(params)).getMessage());
		params.setProperty("almevan.license.key", key("900000123456ABCD"));
		assertEquals("Expired license.", assertThrows(Exception.class, () -> new Server(params)).getMessage());
	}

	@Test
	void validate_gives_the_serial_of_a_good_key_only() throws Exception {
		String never = key("900000123456ABCD"), unexpired = key("090000123456ABCD"), expired = key("000100123456ABCD");
		RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
		License lic = new License(pub.getModulus().toString(), pub.getPublicExponent().toString());

		assertEquals("123456", lic.validate(never).get("SERIAL"));
		assertEquals("123456", lic.validate(unexpired).get("SERIAL"));
		assertNull(lic.validate(expired));
		// The data of one key joined to the signature of another fails the check.
		assertNull(lic.validate(unexpired.substring(0, 16) + never.substring(16)));
	}
}
