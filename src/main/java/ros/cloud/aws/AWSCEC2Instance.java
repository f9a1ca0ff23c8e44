/*
 * Holds one EC2 instance of an AWS connection and refreshes it from an SDK Instance description.
 * update copies the Name tag, the state name and the private address, adds each interface that has
 * a private address to networkInterfaces, and then passes the instance id and private address to
 * the connection's manager.
 */
package ros.cloud.aws;

import java.util.concurrent.ConcurrentHashMap;

import ros.CROSUtils;
import ros.cloud.CCloudInstance;

import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.InstanceNetworkInterface;
import software.amazon.awssdk.services.ec2.model.Tag;

/**
 * An EC2 instance: its Name tag, state, private address and network interfaces (id to address).
 */
public class AWSCEC2Instance extends CCloudInstance {
	public String region;
	public CAWSConnections connection;
	public ConcurrentHashMap<String, String> networkInterfaces = new ConcurrentHashMap<String, String>();

	public AWSCEC2Instance(String id, String region, CAWSConnections connection) {
		super(id);
		this.region = region;
		this.connection = connection;
	}

	public void update(Instance instance, String region) {
		this.region = region;
		// If several tags have the key Name, the last one wins; if there is none, name keeps its
		// earlier value.
		for (Tag tag : instance.tags()) {
			if (tag.key().equals("Name")) {
				name = tag.value();
			}
		}
		state = instance.state() == null ? null : instance.state().nameAsString();
		privateIp = instance.privateIpAddress();
		for (InstanceNetworkInterface ni : instance.networkInterfaces()) {
			if (ni.privateIpAddress() != null) {
				networkInterfaces.put(ni.networkInterfaceId(), ni.privateIpAddress());
			}
		}
		if (privateIp != null) {
			connection.manager.addInstanceToIP(id, CROSUtils.inet_atob(privateIp));
		}
	}
}
