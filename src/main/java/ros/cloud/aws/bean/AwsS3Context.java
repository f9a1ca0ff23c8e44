/*
 * Bundles what one bucket run needs: the connection, with its name and keys copied at
 * construction, the bucket to read, and the connection's two device caches from
 * AwsConnMapCacheHolder. clone makes a shallow copy, so each copy can get its own bucket fields
 * while the caches, connection and clients stay shared.
 */
package ros.cloud.aws.bean;

import java.util.Map;

import ros.CCustomerData;
import ros.CDeviceManager;
import ros.cloud.aws.CAWSConnections;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * What a bucket processor needs of its connection, and the bucket it reads.
 */
public class AwsS3Context implements Cloneable {
	public CAWSConnections connection;
	public String connectionName;
	public String apiKey;
	public String apiSecret;
	public String bucketName;
	public String bucketRegion;
	public long lastCollected;
	public CCustomerData customerData;
	public CDeviceManager cDeviceManager;
	public Ec2Client ec2Client;
	public Map<String, CacheDevice> interfaceIdToCDeviceMap;
	public Map<String, CacheDevice> instanceIdToCDeviceMap;

	public AwsS3Context(CAWSConnections connection) {
		this.connection = connection;
		this.connectionName = connection.name;
		this.apiKey = connection.api_key;
		this.apiSecret = connection.api_secret;
		// These are the holder's live maps for this connection name, created there if absent, so a
		// device added through one context is seen by every context of the same connection.
		this.interfaceIdToCDeviceMap = AwsConnMapCacheHolder.getInstance().getInterfaceIdToCDeviceMap(connection.name);
		this.instanceIdToCDeviceMap = AwsConnMapCacheHolder.getInstance().getInstanceIdToCDeviceMap(connection.name);
	}

	@Override
	public AwsS3Context clone() {
		try {
			return (AwsS3Context) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return connectionName + " " + bucketName + " " + bucketRegion;
	}
}
