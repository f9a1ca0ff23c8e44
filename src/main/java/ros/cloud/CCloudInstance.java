package ros.cloud;

/**
 * A virtual machine of a cloud account.
 */
public class CCloudInstance {
	public String id;
	public String name;
	public String state;
	public String privateIp;

	public CCloudInstance(String id) {
		this.id = id;
	}
}
