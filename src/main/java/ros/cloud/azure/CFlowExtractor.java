package ros.cloud.azure;

import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.ROS;
import ros.servers.CFlowRecord;

/**
 * Turns one committed block of an NSG flow-log PT1H.json into flow records.
 */
public class CFlowExtractor {

	/**
	 * A block holds records separated by commas; the opening {"records":[ and the closing ]}
	 * blocks hold none. Each flow tuple "time,src,dst,srcport,dstport,T|U,I|O,A|D" (version 2 adds
	 * state, packets and bytes source to destination, packets and bytes back) becomes a flow record
	 * on the device of the VM's address: the address of the record's MAC when known, else the
	 * tuple's address on the VM's side. Returns the number of tuples.
	 */
	public static long processBlock(CAzureAccount account, String block, String blobName) {
		String s = block.trim();
		if (s.startsWith("{\"records\":[")) {
			s = s.substring(12);
		}
		if (s.endsWith("]}")) {
			s = s.substring(0, s.length() - 2);
		}
		s = s.trim();
		if (s.startsWith(",")) {
			s = s.substring(1);
		}
		if (s.isBlank()) {
			return 0;
		}
		long count = 0;
		long now = System.currentTimeMillis();
		JSONArray records = new JSONArray("[" + s + "]");
		for (int r = 0; r < records.length(); r++) {
			JSONObject record = records.getJSONObject(r);
			BigInteger vm = account.macToNetworkInfo.get(CROSUtils.macSmallToLong(record.getString("macAddress")));
			JSONArray rules = record.getJSONObject("properties").getJSONArray("flows");
			for (int i = 0; i < rules.length(); i++) {
				JSONArray flows = rules.getJSONObject(i).getJSONArray("flows");
				for (int j = 0; j < flows.length(); j++) {
					JSONArray tuples = flows.getJSONObject(j).getJSONArray("flowTuples");
					for (int k = 0; k < tuples.length(); k++) {
						String[] t = tuples.getString(k).split(",", -1);
						CFlowRecord f = new CFlowRecord();
						f.now = now;
						f.starttime = Long.parseLong(t[0]) * 1000;
						f.srcadd = CROSUtils.inet_atob(t[1]);
						f.dstadd = CROSUtils.inet_atob(t[2]);
						f.srcport = Integer.parseInt(t[3]);
						f.dstport = Integer.parseInt(t[4]);
						f.proto = t[5].equals("T") ? 6 : 17;
						if (t.length > 12 && !t[9].isEmpty()) {
							f.packets = Long.parseLong(t[9]);
							f.bytes = Long.parseLong(t[10]);
							f.packets_reverse = t[11].isEmpty() ? 0 : Long.parseLong(t[11]);
							f.bytes_reverse = t[12].isEmpty() ? 0 : Long.parseLong(t[12]);
						}
						CDevice device = CDeviceManager.getInstance().getDevice(vm != null ? vm : t[6].equals("O") ? f.srcadd : f.dstadd, 5);
						f.device = device;
						f.fwevent = ROS.customerData.addFWEvent(t[7]);
						f.appid = device.getAppID(f);
						device.process(f);
						count++;
					}
				}
			}
		}
		return count;
	}
}
