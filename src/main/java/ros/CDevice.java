package ros;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ros.servers.CFlowRecord;

/**
 * A device that sends flows (a firewall sending syslog, a cloud interface). Its flow records are
 * stored as rows of table flows.
 */
public class CDevice {
	public BigInteger ip;
	public long longVal;
	public int type;
	public boolean syslog = false;
	public boolean nat = false;
	public long flowCount = 0;
	public long firstFlow = 0;
	public ConcurrentHashMap<Integer, CInterface> interfaces = new ConcurrentHashMap<Integer, CInterface>();
	private Map<String, String> natIDs = CROSUtils.getLimitedLinkedList(10000);

	public CDevice(BigInteger ip, int type) {
		this.ip = ip;
		this.longVal = ip.longValue();
		this.type = type;
	}

	@Override
	public String toString() {
		return CROSUtils.inet_btoa(ip) + " type " + type;
	}

	/**
	 * The standard application key (protocol * 65536 + port) of the flow's destination port, else
	 * of its source port, or 0 when neither is named.
	 */
	public int getAppID(CFlowRecord f) {
		Map<Integer, String> names = ROS.customerData.standardApplications.applicationNames;
		for (int port : new int[] { f.dstport, f.srcport }) {
			if (names.containsKey(port + f.proto * 65536)) {
				return port + f.proto * 65536;
			}
		}
		return 0;
	}

	public CInterface getInterface(int ifindex) {
		return interfaces.computeIfAbsent(ifindex, i -> new CInterface(i));
	}

	public CInterface getInterfaceFromSyslog(int ifindex, String name) {
		CInterface inter = getInterface(ifindex);
		if (!inter.manualname) inter.setIfName(name, true);
		return inter;
	}

	public void setNat() {
		nat = true;
	}

	/**
	 * One session id per NAT tuple, kept for the newest 10000 tuples.
	 */
	public String addNatID(long now, long[] tuple) {
		return natIDs.computeIfAbsent(Arrays.toString(tuple), t -> UUID.randomUUID().toString());
	}

	public void process(CFlowRecord f) {
		CCustomerData.ros.databaseManager.executePrepared("insert into flows (customerid, device, now, starttime, duration, srcadd, dstadd, srcport, dstport, proto, bytes, packets, bytes_reverse, packets_reverse, inif, outif, nexthop, srcas, dstas, macsrc, macdst, appid, fwevent, fwextcode, username, domain, url, posture, sessionid, reversesessionid, spare, meta) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { ROS.customerData.customerid, ip, f.now, f.starttime, f.duration, f.srcadd, f.dstadd, f.srcport, f.dstport, f.proto, f.bytes, f.packets, f.bytes_reverse, f.packets_reverse, f.inif, f.outif, f.nexthop, f.srcas, f.dstas, f.macsrc, f.macdst, f.appid, f.fwevent, f.fwextcode, f.user, f.domain, f.url, f.posture, f.sessionid, f.reverseSessionID, f.spare, f.meta == null ? null : f.meta.toString() });
	}
}
