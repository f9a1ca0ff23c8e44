/*
 * Stores one subnet seen while polling an AWS account, with its CIDR parsed into address and mask
 * numbers. Both the constructor and later polls go through update, which also stamps lastSeen with
 * the poll time.
 */
package ros.cloud.aws;

import java.math.BigInteger;

import ros.CROSUtils;

/**
 * A subnet of an AWS account, with its CIDR block as address and mask numbers.
 */
public class CAWSSubnet {
	public String api_key;
	public String subnetId;
	public String vpcId;
	public String region;
	public String cidr;
	public String name;
	public long lastSeen;
	public BigInteger ip;
	public BigInteger mask;

	public CAWSSubnet(String api_key, String subnetId, String vpcId, String region, String cidr, String name, long polltime) {
		this.api_key = api_key;
		this.subnetId = subnetId;
		update(vpcId, region, cidr, name, polltime);
	}

	public void update(String vpcId, String region, String cidr, String name, long polltime) {
		this.vpcId = vpcId;
		this.region = region;
		this.cidr = cidr;
		this.name = name;
		this.lastSeen = polltime;
		String[] d = cidr.split("/");
		ip = CROSUtils.inet_atob(d[0]);
		mask = CROSUtils.getMask(Integer.parseInt(d[1]));
	}

	@Override
	public String toString() {
		return subnetId + " " + vpcId + " " + region + " " + cidr + " " + name;
	}
}
