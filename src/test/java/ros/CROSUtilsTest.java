/*
 * Checks the CROSUtils helpers. Addresses convert to unsigned numbers and back for IPv4 and IPv6,
 * protocol names map to numbers, and encryption is repeatable per server name and only decrypts
 * with that same name.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class CROSUtilsTest {

	@Test
	void addressesConvertBothWaysForIPv4AndIPv6() {
		assertEquals(BigInteger.valueOf(0x0A010203L), CROSUtils.inet_atob("10.1.2.3"));
		assertEquals("10.1.2.3", CROSUtils.inet_btoa(BigInteger.valueOf(0x0A010203L)));
		assertEquals("255.255.255.255", CROSUtils.inet_btoa(CROSUtils.inet_atob("255.255.255.255")));
		BigInteger v6 = CROSUtils.inet_atob("2001:db8::1");
		assertEquals(new BigInteger("20010db8000000000000000000000001", 16), v6);
		// The text form writes every zero group out instead of shortening them to ::.
		assertEquals("2001:db8:0:0:0:0:0:1", CROSUtils.inet_btoa(v6));
		assertThrows(IllegalArgumentException.class, () -> CROSUtils.inet_atob("not-an-address"));
	}

	@Test
	void protocolNamesAreCaseFreeAndUnknownOnesGiveMinusOne() {
		assertEquals(6, CROSUtils.getProtocolNumber("tcp"));
		assertEquals(17, CROSUtils.getProtocolNumber("UDP"));
		assertEquals(-1, CROSUtils.getProtocolNumber("carrier-pigeon"));
	}

	@Test
	void encryptionIsDeterministicPerServerAndRoundTrips() throws Exception {
		String once = CROSUtils.encrypt("AKIA-secret", "server1");
		assertEquals(once, CROSUtils.encrypt("AKIA-secret", "server1"));
		assertNotEquals(once, CROSUtils.encrypt("AKIA-secret", "server2"));
		assertNotEquals("AKIA-secret", once);
		assertEquals("AKIA-secret", CROSUtils.decrypt(once, "server1"));
		// Decrypting with another server name must throw rather than return some other text.
		assertThrows(Exception.class, () -> CROSUtils.decrypt(once, "server2"));
	}
}
