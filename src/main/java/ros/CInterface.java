package ros;

/**
 * One interface of a device, keyed by its index. A name set by hand is not replaced by names from
 * syslog.
 */
public class CInterface {
	public int ifindex;
	public String name = "";
	public boolean manualname = false;

	public CInterface(int ifindex) {
		this.ifindex = ifindex;
	}

	public void setIfName(String name, boolean fromSyslog) {
		this.name = name;
	}
}
