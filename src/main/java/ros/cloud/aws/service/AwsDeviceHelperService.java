package ros.cloud.aws.service;

import java.math.BigInteger;
import java.util.Map;
import java.util.Vector;

import ros.CCustomerData;
import ros.CDevice;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.cloud.aws.AWSCEC2Instance;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;

/**
 * The devices of a connection's network interfaces, kept in table aws_devices (interface id,
 * instance id, address, sysobjectid). An interface seen in a flow log and not known gets a
 * virtual device at the connection's next virtual address.
 */
public class AwsDeviceHelperService {
	private static final AwsDeviceHelperService instance = new AwsDeviceHelperService();

	public static AwsDeviceHelperService getInstance() {
		return instance;
	}

	public Vector<Object[]> selectInterfaceInstanceIdsDevicesForConnection(String connectionName) {
		return CCustomerData.ros.databaseManager.getVectorFromDBprepared("select interface_id, instance_id, ip, sysobjectid from aws_devices where connection_name=?",
				new Object[] { connectionName });
	}

	private CacheDevice addDevice(AwsS3Context ctx, String interfaceId, String instanceId, String ip, String sysobjectid) {
		CacheDevice cacheDev = new CacheDevice(CDeviceManager.getInstance().getDevice(CROSUtils.inet_atob(ip), 5));
		ctx.interfaceIdToCDeviceMap.put(interfaceId, cacheDev);
		CCustomerData.ros.databaseManager.executePrepared("insert into aws_devices (connection_name, interface_id, instance_id, ip, sysobjectid) values (?,?,?,?,?)",
				new Object[] { ctx.connectionName, interfaceId, instanceId, ip, sysobjectid });
		return cacheDev;
	}

	/**
	 * Maps every network interface of the connection's instances to the device of its address.
	 */
	public synchronized void loadAllInstancesInformation(AwsS3Context ctx) {
		for (AWSCEC2Instance i : ctx.connection.getInstances().values()) {
			for (Map.Entry<String, String> ni : i.networkInterfaces.entrySet()) {
				if (!ctx.interfaceIdToCDeviceMap.containsKey(ni.getKey())) {
					CacheDevice cacheDev = addDevice(ctx, ni.getKey(), i.id, ni.getValue(), "AWS_DEVICE");
					if (ni.getValue().equals(i.privateIp)) {
						ctx.instanceIdToCDeviceMap.put(i.id, cacheDev);
					}
				}
			}
		}
	}

	/**
	 * The device of a network interface; an unknown one gets a virtual device, or null when the
	 * connection ignores unknown devices.
	 */
	public synchronized CDevice getDeviceForInterface(AwsS3Context ctx, String interfaceId) {
		CacheDevice cacheDev = ctx.interfaceIdToCDeviceMap.get(interfaceId);
		if (cacheDev != null) {
			return cacheDev.device;
		}
		if (ctx.connection.ignoreUnknownDevices != 0) {
			return null;
		}
		AwsConnMapCacheHolder holder = AwsConnMapCacheHolder.getInstance();
		BigInteger vip = holder.lastAssignedVipsPerConnection.getOrDefault(ctx.connectionName, ctx.connection.lastVirtualIp).add(BigInteger.ONE);
		holder.lastAssignedVipsPerConnection.put(ctx.connectionName, vip);
		ctx.connection.lastVirtualIp = vip;
		cacheDev = addDevice(ctx, interfaceId, null, CROSUtils.inet_btoa(vip), "AWS_DEVICE_VIRTUAL");
		holder.getVirtualIpToCDeviceMap(ctx.connectionName).put(CROSUtils.inet_btoa(vip), cacheDev);
		CCustomerData.ros.databaseManager.executePrepared("update awsconnections set last_virtual_ip=? where name=?", new Object[] { vip, ctx.connectionName });
		return cacheDev.device;
	}
}
