package ros;

import java.math.BigInteger;

/**
 * One row of table whitelist: addresses inside ip/mask, seen on the device deviceip (0 for any
 * device), raise no blacklist event.
 */
public class CWhitelist {
	BigInteger deviceip;
	BigInteger ip;
	BigInteger mask;

	public CWhitelist(BigInteger deviceip, BigInteger ip, BigInteger mask) {
		this.deviceip = deviceip;
		this.ip = ip;
		this.mask = mask;
	}

	public boolean match(CDevice device, BigInteger address) {
		return (deviceip.signum() == 0 || device.ip.equals(deviceip)) && address.and(mask).equals(ip.and(mask));
	}
}
