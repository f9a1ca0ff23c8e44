/*
 * Exercises customer 0's standard-application names. A name added over REST shows on the main
 * page, is stored, survives a fresh load and is removed again. The TSV loader, pointed at a
 * temporary resource location, keeps only well-formed lines and stops at a bad port.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ros.Applications.CStandardApplications;

class StandardApplicationsTest {

	@Test
	void addedApplicationIsShownStoredKeptOverRestartAndRemoved() throws Exception {
		ROS ros = TestProgram.get();
		TestProgram.http("POST", "/rest/stdapps/add", "protocol", "6", "port", "22", "name", "Secure Shell");
		// 393238 is 6 * 65536 + 22, the key for protocol 6 and port 22, with the protocol above
		// the low 16 bits.
		assertTrue(TestProgram.body(TestProgram.http("GET", "/")).contains("<td>393238</td><td>Secure Shell</td>"));
		assertEquals(1, TestProgram.sql("select 1 from standardapplications where portprotocol=393238 and name='Secure Shell'").size());

		// a restart reads the TSV (SSH) and then the stored row
		assertEquals("Secure Shell", new CStandardApplications(ros.getCustomer(0)).applicationNames.get(393238));

		TestProgram.http("POST", "/rest/stdapps/remove", "portprotocol", "393238");
		assertEquals(0, TestProgram.sql("select 1 from standardapplications where portprotocol=393238").size());
	}

	@Test
	void tsvLoaderSkipsCommentsBadLinesAndUnknownProtocolsAndStopsAtABadPort() throws Exception {
		ROS ros = TestProgram.get();
		Path dir = Files.createTempDirectory("apps");
		Files.createDirectories(dir.resolve("prepos"));
		Files.writeString(dir.resolve("prepos/standardapplications.tsv"), String.join("\n",
				"#tcp\t1\tCommented", "tcp\t2", "tcp\t3\tThree\textra", "pigeon/udp\t4\tFour", "  tcp\t5\tFive  ", "tcp\tsix\tSix", "tcp\t7\tSeven"));
		// put returns the previous location, which the finally block restores so later loads read
		// the real file.
		String location = ros.runningargs.put("resourceLocation", dir.toString());
		try {
			Map<Integer, String> names = new CStandardApplications(ros.getCustomer(0)).applicationNames;
			assertEquals("Four", names.get(17 * 65536 + 4));
			assertEquals("Five", names.get(6 * 65536 + 5));
			// Port 1 is commented out, 2 has no name, 3 has an extra column, and 7 comes after the
			// unparsable port "six", where reading stops.
			for (int port : new int[] { 1, 2, 3, 7 }) {
				assertFalse(names.containsKey(6 * 65536 + port), "port " + port);
			}
		} finally {
			ros.runningargs.put("resourceLocation", location);
		}
	}
}
