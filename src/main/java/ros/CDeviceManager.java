package ros;

import java.math.BigInteger;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The one map of devices of the program, keyed by address.
 */
public class CDeviceManager {
	private static final CDeviceManager instance = new CDeviceManager();
	public ConcurrentHashMap<BigInteger, CDevice> devices = new ConcurrentHashMap<BigInteger, CDevice>();

	public static CDeviceManager getInstance() {
		return instance;
	}

	public CDevice getDevice(BigInteger ip, int type) {
		return devices.computeIfAbsent(ip, a -> new CDevice(a, type));
	}
}
