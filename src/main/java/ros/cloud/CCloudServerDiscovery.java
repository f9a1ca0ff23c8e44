package ros.cloud;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

import ros.CROSUtils;

/**
 * The servers (destination address and port) seen in a connection's accepted flows, with the
 * time each was last seen.
 */
public class CCloudServerDiscovery {
	public ConcurrentHashMap<String, Long> servers = new ConcurrentHashMap<String, Long>();

	public void addServer(BigInteger address, int port, long now) {
		servers.put(CROSUtils.inet_btoa(address) + ":" + port, now);
	}

	/**
	 * Drops the servers not seen for an hour.
	 */
	public void cleanUpDiscoveredServers(long now) {
		servers.values().removeIf(lastSeen -> lastSeen < now - 60 * 60 * 1000);
	}
}
