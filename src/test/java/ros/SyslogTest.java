/*
 * Drives customer 0's syslog rules directly and over UDP, then reads the resulting flows and
 * events from the database. Helpers build a rule from a regex whose numbered groups map to named
 * fields, send a line from a chosen local address, and poll for rows because UDP lines are handled
 * asynchronously. Tests cover rule order, NAT pairs, user binding, event rules, interface
 * tracking, blacklists and firewall name ids.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class SyslogTest {
	/**
	 * Six groups: source, destination, both ports, protocol name and bytes; FLOW_FIELDS gives the
	 * same numbering as JSON for the REST call.
	 */
	static final String FLOW = "src=(\\S+) dst=(\\S+) sport=(\\S+) dport=(\\S+) proto=(\\w+) bytes=(\\S+)";
	static final String FLOW_FIELDS = "{\"srcip\":1,\"dstip\":2,\"srcport\":3,\"dstport\":4,\"protoname\":5,\"bytes\":6}";

	static BigInteger ip(String a) {
		return CROSUtils.inet_atob(a);
	}

	static Vector<Object[]> flowsFrom(String src) throws Exception {
		// The tests read columns by index: 0 device, 1 dstadd, 4 proto, 7 appid, 8 username, 9
		// sessionid, 10 posture.
		return TestProgram.sql("select device, dstadd, srcport, dstport, proto, bytes, packets, appid, username, sessionid, posture from flows where srcadd=? order by id", ip(src));
	}

	/**
	 * Each name maps to its position plus one, so the first name takes group 1; adding an id
	 * already present puts that rule last.
	 */
	static CSyslogParserDefaultRules rules(int id, int type, String pattern, String... fields) throws Exception {
		CSyslogParserDefaultRules rules = TestProgram.get().getCustomer(0).syslogRules;
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < fields.length; i++) {
			map.put(fields[i], i + 1);
		}
		rules.add(new CSyslogMatcherUser(id, new CSyslogMatcher(pattern, type, map)));
		return rules;
	}

	static void send(String from, String line) throws Exception {
		// Binding to the given local address makes it the datagram's source, which the receiver
		// stores as the flow's device.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(from))) {
			byte[] b = line.getBytes(StandardCharsets.UTF_8);
			s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), Integer.parseInt(TestProgram.get().runningargs.get("syslogport"))));
		}
	}

	static Vector<Object[]> waitForFlows(String src, int n) throws Exception {
		// Up to 100 tries of 50 ms, about five seconds, then whatever rows exist are returned.
		for (int i = 0; i < 100 && flowsFrom(src).size() < n; i++) {
			Thread.sleep(50);
		}
		return flowsFrom(src);
	}

	@Test
	void linesReceivedOnUdpBecomeFlowsOnTheSendersDevice() throws Exception {
		TestProgram.http("POST", "/rest/syslogrules/add", "id", "100", "type", "0", "pattern", "udp-test " + FLOW, "fields", FLOW_FIELDS);
		send("127.0.0.1", "<134>fw: udp-test src=10.3.0.1 dst=10.9.9.9 sport=5555 dport=443 proto=tcp bytes=1234");
		send("127.0.0.2", "<134>fw: udp-test src=10.3.0.2 dst=10.9.9.9 sport=5555 dport=22 proto=udp bytes=99");
		Object[] row = waitForFlows("10.3.0.1", 1).get(0);
		assertEquals(ip("127.0.0.1"), ((BigDecimal) row[0]).toBigInteger());
		assertEquals(ip("10.9.9.9"), ((BigDecimal) row[1]).toBigInteger());
		assertEquals(5555, row[2]);
		assertEquals(443, row[3]);
		assertEquals(6, row[4]);
		assertEquals(1234L, row[5]);
		assertEquals(1L, row[6]);
		// The application id is the port-protocol key 6 * 65536 + 443 = 393659; the UDP flow to
		// port 22 gets 0.
		assertEquals(6 * 65536 + 443, row[7]);
		row = waitForFlows("10.3.0.2", 1).get(0);
		assertEquals(ip("127.0.0.2"), ((BigDecimal) row[0]).toBigInteger());
		assertEquals(0, row[7]);
	}

	@Test
	void firstMatchingRuleWinsReplacedRulesGoLastAndBadCapturesGiveNothing() throws Exception {
		CSyslogParserDefaultRules rules = rules(201, 0, "order " + FLOW, "srcip", "dstip", "srcport", "dstport", "protoname", "bytes");
		rules(202, 0, "order src=(\\S+) dst=(\\S+)", "srcip", "dstip");
		// Both rules match, and 201, added first, wins, so proto=udp gives 17.
		assertTrue(rules.match(ip("10.0.0.1"), "order src=10.4.0.1 dst=10.9.9.9 sport=1 dport=2 proto=udp bytes=5"));
		assertEquals(17, flowsFrom("10.4.0.1").get(0)[4]);

		// rule 201 again goes behind 202, which now wins and has no protocol field: TCP
		rules(201, 0, "order " + FLOW, "srcip", "dstip", "srcport", "dstport", "protoname", "bytes");
		// Re-adding 201 moved it to the end, leaving 202 second to last.
		assertEquals(202, rules.getMatchers().get(rules.getMatchers().size() - 2).id);
		rules.match(ip("10.0.0.1"), "order src=10.4.0.2 dst=10.9.9.9 sport=1 dport=2 proto=udp bytes=5");
		assertEquals(6, flowsFrom("10.4.0.2").get(0)[4]);

		rules.remove(202);
		// match still returns true when rule 201 matches but bytes=many cannot be parsed, yet no
		// flow is written.
		assertTrue(rules.match(ip("10.0.0.1"), "order src=10.4.0.3 dst=10.9.9.9 sport=1 dport=2 proto=udp bytes=many"));
		assertEquals(0, flowsFrom("10.4.0.3").size());
		rules.remove(201);
		// With both rules removed nothing matches and no flow is written.
		assertFalse(rules.match(ip("10.0.0.1"), "order src=10.4.0.4 dst=10.9.9.9 sport=1 dport=2 proto=udp bytes=5"));
		assertEquals(0, flowsFrom("10.4.0.4").size());
	}

	@Test
	void natRuleGivesForwardAndTranslatedFlowsWithOneSession() throws Exception {
		rules(300, 0, "nat " + FLOW + " natsrc=(\\S+) natsport=(\\S+)", "srcip", "dstip", "srcport", "dstport", "protoname", "bytes", "srcip_nat", "srcport_nat")
				.match(ip("10.0.0.3"), "nat src=10.5.0.1 dst=10.9.9.9 sport=1000 dport=80 proto=tcp bytes=10 natsrc=192.0.2.7 natsport=40000");
		Vector<Object[]> forward = flowsFrom("10.5.0.1");
		Vector<Object[]> translated = flowsFrom("192.0.2.7");
		assertEquals(1, forward.size());
		assertEquals(1, translated.size());
		assertEquals(40000, translated.get(0)[2]);
		assertNotEquals("", forward.get(0)[9]);
		assertEquals(forward.get(0)[9], translated.get(0)[9]);
	}

	@Test
	void boundUserIsCarriedByLaterFlowsAndEventRulesRaiseSyslogEvents() throws Exception {
		// A type 1 line binds a user to an address, and later flows from that address carry the
		// name in username.
		CSyslogParserDefaultRules rules = rules(400, 1, "login user=(\\S+) ip=(\\S+)", "user", "ip");
		rules(401, 0, "user-flow " + FLOW, "srcip", "dstip", "srcport", "dstport", "protoname", "bytes");
		// A type 2 line becomes an event of the Syslog trigger type, described by the whole line.
		rules(402, 2, "link (\\S+) down", "srcint");
		rules.match(ip("10.0.0.4"), "login user=alice ip=10.6.0.1");
		rules.match(ip("10.0.0.4"), "user-flow src=10.6.0.1 dst=10.9.9.9 sport=1 dport=2 proto=tcp bytes=5");
		assertEquals("alice", flowsFrom("10.6.0.1").get(0)[8]);

		rules.match(ip("10.0.0.4"), "link eth7 down");
		assertEquals(1, TestProgram.sql("select 1 from events where type=? and description='link eth7 down'", ROS.triggertypesByName.get("Syslog")).size());
	}

	@Test
	void sourceAddressIsSeenOnTheInterfaceTheRuleCaptures() throws Exception {
		rules(450, 0, "in-flow src=(\\S+) in=(\\S+)", "srcip", "srcint").match(ip("10.0.0.4"), "in-flow src=10.6.1.1 in=port3");
		// The interface is kept as the hash code of its captured name.
		assertEquals("port3".hashCode(), TestProgram.get().getCustomer(0).ipAddresses.get(ip("10.6.1.1")).lastSeenInterface);
	}

	@Test
	void blacklistedAddressesRaiseEventsUnlessWhitelisted() throws Exception {
		ROS ros = TestProgram.get();
		CSyslogParserDefaultRules rules = rules(500, 0, "bl " + FLOW, "srcip", "dstip", "srcport", "dstport", "protoname", "bytes");
		ros.allBlacklists.put(ip("203.0.113.5"), "test list");
		rules.match(ip("10.0.0.5"), "bl src=203.0.113.5 dst=10.7.0.1 sport=1 dport=2 proto=tcp bytes=5");
		// A blacklisted source gives the flow posture -11 and an event of type -11.
		assertEquals(-11, flowsFrom("203.0.113.5").get(0)[10]);
		assertEquals(1, TestProgram.sql("select 1 from events where type=-11 and srcadd=?", ip("203.0.113.5")).size());

		ros.allBlacklists.put(ip("203.0.113.6"), "test list");
		ros.whitelist.put(1, new CWhitelist(BigInteger.ZERO, ip("10.7.0.0"), ip("255.255.255.0")));
		try {
			rules.match(ip("10.0.0.5"), "bl src=10.7.0.2 dst=203.0.113.6 sport=1 dport=2 proto=tcp bytes=5");
		} finally {
			ros.whitelist.remove(1);
		}
		assertEquals(0, flowsFrom("10.7.0.2").get(0)[10]);
		assertEquals(0, TestProgram.sql("select 1 from events where dstadd=?", ip("203.0.113.6")).size());
	}

	@Test
	void firewallNamesKeepTheirIdsInANewInstanceAndANewNameGetsTheNextIdOfItsKind() throws Exception {
		ROS ros = TestProgram.get();
		// Two instances for customer 0 share the stored names: the second reuses the first's ids
		// and gives a new name one more than the first's id of its kind.
		CCustomerData first = new CCustomerData(ros, 0);
		int exit = first.addFWExit("idle timeout");
		int app = first.addFWEventToAppid("web-browsing");
		CCustomerData second = new CCustomerData(ros, 0);
		assertEquals(exit + 1, second.addFWExit("tcp-fin"));
		assertEquals(exit, second.addFWExit("idle timeout"));
		assertEquals(app + 1, second.addFWEventToAppid("ssl"));
		assertEquals(app, second.addFWEventToAppid("web-browsing"));
	}
}
