package ros.cloud.aws.bean.caches;

import ros.CDevice;

/**
 * A cached device of an AWS interface or instance.
 */
public class CacheDevice {
	public CDevice device;

	public CacheDevice(CDevice device) {
		this.device = device;
	}
}
