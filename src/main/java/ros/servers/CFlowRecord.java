/*
 * Carries one flow's fields as public data. clone() makes a field-by-field copy, so a variant such
 * as a translated twin, with other addresses, ports and device, can be built from an existing
 * record.
 */
package ros.servers;

import java.math.BigInteger;

import org.json.JSONObject;

import ros.CDevice;

/**
 * One flow as the back end stores it. Addresses are unsigned numbers, times are milliseconds.
 */
public class CFlowRecord implements Cloneable {
	public CDevice device;
	public long now;
	public long starttime;
	public long duration;
	public BigInteger srcadd = BigInteger.ZERO;
	public BigInteger dstadd = BigInteger.ZERO;
	public BigInteger nexthop = BigInteger.ZERO;
	public int srcport;
	public int dstport;
	public int proto;
	public long bytes;
	public long packets;
	public long bytes_reverse;
	public long packets_reverse;
	public int inif;
	public int outif;
	public int srcas;
	public int dstas;
	public int spare;
	public long macsrc;
	public long macdst;
	public int appid;
	public int fwevent;
	public int fwextcode;
	public int posture;
	public String user = "";
	public String domain = "";
	public String url = "";
	public String sessionid = "";
	public String reverseSessionID = "";
	public JSONObject meta;

	@Override
	public CFlowRecord clone() {
		try {
			// The copy is shallow: both records share the same meta JSONObject, while the
			// BigInteger and String fields are immutable.
			return (CFlowRecord) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
