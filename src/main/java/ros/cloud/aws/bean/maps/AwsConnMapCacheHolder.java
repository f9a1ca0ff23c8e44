/*
 * Keeps one set of caches per AWS connection name in a process-wide singleton. Each getter goes
 * through get, which creates the connection's ConnMaps on first use, so callers never receive null
 * and get the same map instances until removeConnMap drops the entry; a later call then starts
 * with empty maps. lastAssignedVipsPerConnection lives outside maps, so removeConnMap leaves a
 * connection's last virtual address in place.
 */
package ros.cloud.aws.bean.maps;

import java.math.BigInteger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.caches.CacheString;

/**
 * Per AWS connection name: instance and interface ids to devices and addresses, virtual addresses
 * to devices, and the last virtual address handed out.
 */
public class AwsConnMapCacheHolder {
	private static final AwsConnMapCacheHolder instance = new AwsConnMapCacheHolder();

	/**
	 * The last virtual address handed out per connection name; AwsDeviceHelperService adds one to
	 * it for each unknown interface.
	 */
	public ConcurrentHashMap<String, BigInteger> lastAssignedVipsPerConnection = new ConcurrentHashMap<String, BigInteger>();
	private ConcurrentHashMap<String, ConnMaps> maps = new ConcurrentHashMap<String, ConnMaps>();

	private static class ConnMaps {
		Map<String, CacheDevice> instanceIdToCDevice = new ConcurrentHashMap<String, CacheDevice>();
		Map<String, CacheDevice> interfaceIdToCDevice = new ConcurrentHashMap<String, CacheDevice>();
		Map<String, CacheString> instanceIdToIp = new ConcurrentHashMap<String, CacheString>();
		Map<String, CacheString> interfaceIdToIp = new ConcurrentHashMap<String, CacheString>();
		Map<String, CacheDevice> virtualIpToCDevice = new ConcurrentHashMap<String, CacheDevice>();
	}

	public static AwsConnMapCacheHolder getInstance() {
		return instance;
	}

	public void createConnCacheMaps(String connectionName) {
		get(connectionName);
	}

	public void removeConnMap(String connectionName) {
		maps.remove(connectionName);
	}

	private ConnMaps get(String connectionName) {
		// computeIfAbsent makes the creation atomic, so two threads asking for a new name share
		// one ConnMaps.
		return maps.computeIfAbsent(connectionName, n -> new ConnMaps());
	}

	public Map<String, CacheDevice> getInstanceIdToCDeviceMap(String connectionName) {
		return get(connectionName).instanceIdToCDevice;
	}

	public Map<String, CacheDevice> getInterfaceIdToCDeviceMap(String connectionName) {
		return get(connectionName).interfaceIdToCDevice;
	}

	public Map<String, CacheString> getInstanceIdToIpMap(String connectionName) {
		return get(connectionName).instanceIdToIp;
	}

	public Map<String, CacheString> getInterfaceIdToIpMap(String connectionName) {
		return get(connectionName).interfaceIdToIp;
	}

	public Map<String, CacheDevice> getVirtualIpToCDeviceMap(String connectionName) {
		return get(connectionName).virtualIpToCDevice;
	}
}
