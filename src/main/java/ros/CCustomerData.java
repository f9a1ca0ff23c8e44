/*
 * Holds one customer's in-memory state and writes its firewall names and events to the database
 * through ros.databaseManager. The constructor builds the standard applications and syslog rules
 * from this object, then loads the fwnames rows into three name-to-id maps chosen by kind, so that
 * nameToId continues numbering from the stored ids. Flow and syslog handling reach it through
 * addIPAddress, addUserToIP, getSeenUser and profile, which share the ipAddresses map: profile
 * only adds totals to an address once one of the add methods has created its entry. The static ros
 * field is set again by every construction.
 */
package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import ros.Applications.CStandardApplications;
import ros.servers.CFlowRecord;

/**
 * One customer's data: its standard applications, syslog rules, the addresses seen in its flows
 * with their bound users, the names of firewall events, and its events.
 */
public class CCustomerData {
	/**
	 * Static, so CROSUtils, CWeb and CDevice reach the one ROS through it; the ROS constructor and
	 * each CCustomerData constructor set it.
	 */
	public static ROS ros;

	// syslog rule field names, mapped to capture groups by each rule
	public static final String syslog_device = "device";
	public static final String syslog_duration = "duration";
	public static final String syslog_nexthop = "nexthop";
	public static final String syslog_srcas = "srcas";
	public static final String syslog_dstas = "dstas";
	public static final String syslog_fpr = "fpr";
	public static final String syslog_bytes = "bytes";
	public static final String syslog_srcbytes = "srcbytes";
	public static final String syslog_dstbytes = "dstbytes";
	public static final String syslog_pkts = "pkts";
	public static final String syslog_srcpkts = "srcpkts";
	public static final String syslog_dstpkts = "dstpkts";
	public static final String syslog_srcip = "srcip";
	public static final String syslog_dstip = "dstip";
	public static final String syslog_srcport = "srcport";
	public static final String syslog_dstport = "dstport";
	public static final String syslog_srcip_nat = "srcip_nat";
	public static final String syslog_dstip_nat = "dstip_nat";
	public static final String syslog_srcport_nat = "srcport_nat";
	public static final String syslog_dstport_nat = "dstport_nat";
	public static final String syslog_srcipandnatsrcip = "srcipandnatsrcip";
	public static final String syslog_dstipandnatdstip = "dstipandnatdstip";
	public static final String syslog_srcportandnatsrcport = "srcportandnatsrcport";
	public static final String syslog_dstportandnatdstport = "dstportandnatdstport";
	public static final String syslog_protonum = "protonum";
	public static final String syslog_protoname = "protoname";
	public static final String syslog_appname = "appname";
	public static final String syslog_srcint = "srcint";
	public static final String syslog_dstint = "dstint";
	public static final String syslog_eventtype = "eventtype";
	public static final String syslog_exittype = "exittype";
	public static final String syslog_url = "url";
	public static final String syslog_user = "user";
	public static final String syslog_userdomain = "userdomain";
	public static final String syslog_session_id = "session_id";
	public static final String syslog_ip = "ip";
	public static final String syslog_ipnat = "ipnat";

	public int customerid;
	public CStandardApplications standardApplications;
	public CSyslogParserDefaultRules syslogRules;
	/**
	 * Keyed by the address as an unsigned number; only addIPAddress creates entries, and nothing
	 * here removes them.
	 */
	public ConcurrentHashMap<BigInteger, CIPAddress> ipAddresses = new ConcurrentHashMap<BigInteger, CIPAddress>();
	/**
	 * Name to id for one kind; fwNames picks among this map and the next two by the kind string.
	 */
	ConcurrentHashMap<String, Integer> fwEvents = new ConcurrentHashMap<String, Integer>();
	ConcurrentHashMap<String, Integer> fwExits = new ConcurrentHashMap<String, Integer>();
	ConcurrentHashMap<String, Integer> fwApps = new ConcurrentHashMap<String, Integer>();
	/** Cloud log files already read, with the time they were first seen. */
	public ConcurrentHashMap<String, Long> cloudFiles = new ConcurrentHashMap<String, Long>();
	public long cloudFileDups = 0;

	public CCustomerData(ROS ros, int customerid) {
		CCustomerData.ros = ros;
		this.customerid = customerid;
		standardApplications = new CStandardApplications(this);
		syslogRules = new CSyslogParserDefaultRules(this);
		// This runs before nameToId can be called, so new ids start above any id already stored;
		// the id column must come back as Integer for the cast.
		for (Object[] o : ros.databaseManager.getVectorFromDBprepared("select kind, name, id from fwnames", new Object[0])) {
			fwNames((String) o[0]).put((String) o[1], (Integer) o[2]);
		}
	}

	/**
	 * "event" and "exit" pick their own maps; every other kind, "application" included, goes to
	 * fwApps.
	 */
	private ConcurrentHashMap<String, Integer> fwNames(String kind) {
		return kind.equals("event") ? fwEvents : kind.equals("exit") ? fwExits : fwApps;
	}

	/**
	 * The device comes from the program-wide CDeviceManager keyed only by address, so type counts
	 * only on the first call for an address.
	 */
	public CDevice getDevice(BigInteger ip, int type, long now) {
		return CDeviceManager.getInstance().getDevice(ip, type);
	}

	/**
	 * An existing entry is returned as it is; now only sets lastSeen when the entry is created.
	 */
	public CIPAddress addIPAddress(BigInteger deviceip, int inif, BigInteger address, long now) {
		return ipAddresses.computeIfAbsent(address, a -> new CIPAddress(a, now));
	}

	/**
	 * A new name gets the next free id of its kind, starting at 1, and is kept in fwnames so that
	 * it keeps its id across restarts.
	 */
	private int nameToId(String kind, String name) {
		// Locking the map keeps two threads that add different new names from both computing the
		// same max plus one.
		ConcurrentHashMap<String, Integer> names = fwNames(kind);
		synchronized (names) {
			return names.computeIfAbsent(name, n -> {
				// For example stored ids 1, 2 and 5 give 6 to the next name, and a kind with no
				// names yet gives 1.
				int id = names.values().stream().mapToInt(i -> i).max().orElse(0) + 1;
				// The insert runs inside computeIfAbsent; when it fails the database manager only
				// logs it, so the id is still kept in memory for this run.
				ros.databaseManager.executePrepared("insert into fwnames (kind, name, id) values (?,?,?)", new Object[] { kind, n, id });
				return id;
			});
		}
	}

	public int addFWEvent(String name) {
		return nameToId("event", name);
	}

	public int addFWExit(String name) {
		return nameToId("exit", name);
	}

	public int addFWEventToAppid(String name) {
		return nameToId("application", name);
	}

	/**
	 * Creates the address entry if needed and binds the user, replacing any earlier binding; an
	 * empty user makes getSeenUser ignore the entry.
	 */
	public void addUserToIP(CDevice device, BigInteger address, String user, String domain, long now, boolean fromSyslog) {
		CIPAddress aip = addIPAddress(device.ip, 0, address, now);
		aip.user = user;
		aip.domain = domain;
	}

	/**
	 * Fills the flow's user and domain from the user bound to its source address, if any.
	 */
	public void getSeenUser(CFlowRecord flow) {
		CIPAddress aip = ipAddresses.get(flow.srcadd);
		// user starts as "", so an address seen only in flows counts as having no user.
		if (aip != null && !aip.user.isEmpty()) {
			flow.user = aip.user;
			flow.domain = aip.domain;
		}
	}

	/**
	 * f.device must be set, since its address fills the device column.
	 */
	public void addEvent(int type, CFlowRecord f) {
		ros.databaseManager.executePrepared("insert into events (customerid, time, type, device, srcadd, dstadd, srcport, dstport, proto) values (?,?,?,?,?,?,?,?,?)",
				new Object[] { customerid, f.now, type, f.device.ip, f.srcadd, f.dstadd, f.srcport, f.dstport, f.proto });
	}

	/**
	 * rule.m must hold the match of the line that hit, so this follows a successful rule.match on
	 * the same rule; group() gives the whole matched text, and the time is the current clock
	 * rather than the line's own.
	 */
	public void addEventSyslog(int type, CSyslogMatcherUser rule) {
		ros.databaseManager.executePrepared("insert into events (customerid, time, type, description) values (?,?,?,?)",
				new Object[] { customerid, System.currentTimeMillis(), type, rule.m.group() });
	}

	/**
	 * Adds the flow to the totals of its source and destination addresses.
	 */
	public void profile(CFlowRecord f) {
		// Addresses not yet in the map are skipped; a flow whose source equals its destination
		// adds to that entry twice.
		for (BigInteger a : new BigInteger[] { f.srcadd, f.dstadd }) {
			CIPAddress aip = ipAddresses.get(a);
			if (aip != null) {
				// Both directions count for each end, e.g. 100 bytes out and 40 back add 140 to
				// the source and to the destination alike.
				aip.bytes += f.bytes + f.bytes_reverse;
				aip.packets += f.packets + f.packets_reverse;
			}
		}
	}
}
