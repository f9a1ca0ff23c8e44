package ros.cloud;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import software.amazon.awssdk.services.ec2.Ec2Client;

/**
 * A connection to one cloud account, polled by CCloudConnectionManager.
 */
public abstract class CCloudConnections {
	public String type;
	public CCloudConnectionManager manager;

	public CCloudConnections(CCloudConnectionManager manager, String type) {
		this.manager = manager;
		this.type = type;
	}

	public abstract String getName();

	public abstract void populateAllInstances();

	public abstract void populateSubnets(long polltime);

	public abstract void populateInstancesByRegion(Ec2Client ec2, String region);

	/** Reads the flow logs collected since the last call. */
	public abstract void doProcess();

	public abstract JSONObject test(String region);

	public abstract ConcurrentHashMap<String, ? extends CCloudInstance> getInstances();
}
