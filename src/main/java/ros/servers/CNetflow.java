package ros.servers;

import java.math.BigInteger;

import ros.CDevice;

public class CNetflow {

	/**
	 * The translated twin of a NAT flow: the same flow with the translated addresses and ports,
	 * or null when nothing is translated.
	 */
	public static CFlowRecord doNat(CDevice device, CFlowRecord f, BigInteger sip, BigInteger dip, int sp, int dp) {
		if (f.srcadd.equals(sip) && f.dstadd.equals(dip) && f.srcport == sp && f.dstport == dp) {
			return null;
		}
		CFlowRecord n = f.clone();
		n.device = device;
		n.srcadd = sip;
		n.dstadd = dip;
		n.srcport = sp;
		n.dstport = dp;
		return n;
	}
}
