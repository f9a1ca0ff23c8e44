package ros;

import java.math.BigInteger;

import ros.servers.CFlowRecord;

/**
 * An address seen in a customer's flows: when and where it was last seen, the user bound to it,
 * and its traffic totals.
 */
public class CIPAddress {
	public BigInteger address;
	public long lastSeen;
	public long lastSeenL3MAC = 0;
	public BigInteger lastSeenDevice = BigInteger.ZERO;
	public int lastSeenInterface;
	public String user = "";
	public String domain = "";
	public long bytes;
	public long packets;

	public CIPAddress(BigInteger address, long now) {
		this.address = address;
		this.lastSeen = now;
	}

	public void hasBeenSeenOn(CFlowRecord flow, String user, String domain, int inif, long lastSeen, CDatabaseManager databaseManager) {
		this.lastSeen = flow.now;
		this.lastSeenDevice = flow.device.ip;
		this.lastSeenInterface = inif;
	}
}
