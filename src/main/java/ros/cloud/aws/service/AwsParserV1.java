package ros.cloud.aws.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

import ros.CDevice;
import ros.CROSUtils;
import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.AwsS3Context;
import ros.servers.CFlowRecord;

import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * VPC flow-log files: the first line names the fields, e.g. "version account-id interface-id
 * srcaddr dstaddr srcport dstport protocol packets bytes start end action log-status"; each record
 * with data becomes a flow record on the device of its interface.
 */
public class AwsParserV1 {
	AwsBucketStatistic stat;
	AwsS3Context ctx;
	HashMap<String, Integer> fields = new HashMap<String, Integer>();

	public AwsParserV1(AwsBucketStatistic stat, AwsS3Context ctx, String header, S3Object object) {
		this.stat = stat;
		this.ctx = ctx;
		String[] h = header.trim().split(" +");
		for (int i = 0; i < h.length; i++) {
			fields.put(h[i], i);
		}
	}

	private String get(String[] d, String field) {
		Integer i = fields.get(field);
		return i == null ? null : d[i];
	}

	public void parse(BufferedReader in, long now) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			stat.totalLines++;
			String[] d = line.trim().split(" +");
			// NODATA and SKIPDATA records carry no flow
			String status = get(d, "log-status");
			if (status != null && !status.equals("OK")) {
				continue;
			}
			CDevice device = AwsDeviceHelperService.getInstance().getDeviceForInterface(ctx, get(d, "interface-id"));
			if (device == null) {
				continue;
			}
			CFlowRecord f = new CFlowRecord();
			f.device = device;
			f.now = now;
			f.srcadd = CROSUtils.inet_atob(get(d, "srcaddr"));
			f.dstadd = CROSUtils.inet_atob(get(d, "dstaddr"));
			f.srcport = Integer.parseInt(get(d, "srcport"));
			f.dstport = Integer.parseInt(get(d, "dstport"));
			f.proto = Integer.parseInt(get(d, "protocol"));
			f.packets = Long.parseLong(get(d, "packets"));
			f.bytes = Long.parseLong(get(d, "bytes"));
			f.starttime = Long.parseLong(get(d, "start")) * 1000;
			f.duration = Long.parseLong(get(d, "end")) * 1000 - f.starttime;
			f.fwevent = ctx.customerData.addFWEvent(get(d, "action"));
			f.appid = device.getAppID(f);
			device.process(f);
			if ("ACCEPT".equals(get(d, "action"))) {
				ctx.connection.serverDiscovery.addServer(f.dstadd, f.dstport, now);
			}
			stat.totalFlows++;
		}
	}
}
