/*
 * Tests the AWS connection manager against local S3 and EC2 endpoints. Connections are added,
 * checked, stored with encrypted keys, reloaded, renamed and removed over REST. Buckets are polled
 * for new gzipped VPC flow logs, and the parser's header-driven columns and numbering of unknown
 * interfaces are checked. EC2 subnets become private-subnet settings. Helpers write the EC2 answer
 * to a JSON file, upload objects by HTTP PUT and wait for one statistics row per bucket and poll.
 */
package ros.cloud.aws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ros.CROSUtils;
import ros.ROS;
import ros.TestProgram;
import ros.cloud.CCloudConnectionManager;
import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.service.AwsParserV1;

class AWSTest {
	/**
	 * Default column order; the parser maps fields by these names, not by position.
	 */
	static final String HEADER = "version account-id interface-id srcaddr dstaddr srcport dstport protocol packets bytes start end action log-status";
	/**
	 * A per-run suffix keeps bucket and connection names distinct from those of earlier runs.
	 */
	static final long RUN = System.currentTimeMillis();

	/** EC2 stand-in data: region to instances (id, interface, address) and subnets (id, CIDR). */
	static void ec2(String region, String[][] instances, String[][] subnets) throws Exception {
		// Each instance gets one network interface and each subnet goes into vpc-1, all under the
		// one region; writing the file replaces any earlier content.
		JSONObject r = new JSONObject();
		for (String[] i : instances) {
			r.append("instances", new JSONObject().put("instanceId", i[0]).put("privateIpAddress", i[2])
					.put("networkInterfaceSet", new Object[] { new JSONObject().put("networkInterfaceId", i[1]).put("privateIpAddress", i[2]) }));
		}
		for (String[] s : subnets) {
			r.append("subnets", new JSONObject().put("subnetId", s[0]).put("vpcId", "vpc-1").put("cidrBlock", s[1]));
		}
		Files.writeString(Path.of(".standins/ec2.json"), new JSONObject().put(region, r).toString());
	}

	static void s3put(String path, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:4569/" + path).toURL().openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		// A PUT to a bare name creates a bucket, and a PUT to bucket/key stores an object.
		assertEquals(200, c.getResponseCode());
	}

	static byte[] gzip(String... lines) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
			// Every file starts with HEADER; the GZIP stream is closed before toByteArray so its
			// trailer is written.
			gz.write((HEADER + "\n" + String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	static String line(String eni, String src, int dstport) {
		return "2 123 " + eni + " " + src + " 10.99.0.1 40000 " + dstport + " 6 5 500 1700000000 1700000060 ACCEPT OK";
	}

	static Vector<Object[]> statistics(String bucket) throws Exception {
		return TestProgram.sql("select files_downloaded, flows from aws_bucket_statistics where bucket_name=? order by start_date", bucket);
	}

	/** One poll of the manager, waiting for each bucket's statistics row of that run. */
	static void poll(CCloudConnectionManager manager, int runs, String... buckets) throws Exception {
		// Each bucket is waited on for up to 200 × 50 ms, ten seconds, until it has as many rows
		// as runs.
		manager.getS3VPCLogs();
		for (String bucket : buckets) {
			for (int i = 0; i < 200 && statistics(bucket).size() < runs; i++) {
				Thread.sleep(50);
			}
			assertEquals(runs, statistics(bucket).size());
		}
	}

	static BigInteger device(Object[] row) {
		return ((BigDecimal) row[0]).toBigInteger();
	}

	@Test
	void connectionsAreAddedEncryptedTestedLoadedRenamedAndRemovedThroughRest() throws Exception {
		ROS ros = TestProgram.get();
		ec2("us-west-2", new String[][] { { "i-r1", "eni-r1", "10.40.0.1" }, { "i-r2", "eni-r2", "10.40.0.2" } }, new String[0][]);
		String name = "rest-" + RUN;
		// The validity check answers passed for the known key and failed for any other.
		assertTrue(TestProgram.body(TestProgram.http("POST", "/rest/aws/validity", "api_key", "S3RVER", "api_secret", "x", "regions", "us-west-2")).contains("passed"));
		assertTrue(TestProgram.body(TestProgram.http("POST", "/rest/aws/validity", "api_key", "WRONG", "api_secret", "x", "regions", "us-west-2")).contains("failed"));

		TestProgram.http("POST", "/rest/aws/add", "name", name, "api_key", "S3RVER", "api_secret", "s3cr3t", "regions", "us-west-2", "ignore_unknown", "0", "vip_start", "100.64.0.1");
		Vector<Object[]> rows = TestProgram.sql("select api_key, api_secret from awsconnections where name=?", name);
		assertEquals(1, rows.size());
		// Stored key and secret differ from the posted values, yet a fresh manager's setup gets
		// the secret back in clear.
		assertNotEquals("S3RVER", rows.get(0)[0]);
		assertNotEquals("s3cr3t", rows.get(0)[1]);

		JSONObject test = new JSONObject(TestProgram.body(TestProgram.http("GET", "/rest/aws/test?api_key=S3RVER&region=us-west-2")));
		assertEquals(2, test.getJSONObject("EC2").getInt("instances"));
		assertTrue(test.getJSONObject("S3").getInt("buckets") >= 0);

		CCloudConnectionManager restarted = new CCloudConnectionManager(ros);
		restarted.setup();
		assertEquals("s3cr3t", restarted.connections.get("S3RVER").api_secret);

		// The bucket is created after the connection was loaded. getAwsConnections picks it up,
		// and adding the same key under a new name moves both the connection and its bucket config
		// to that name.
		s3put("renamed-" + RUN, new byte[0]);
		ros.awsmanager.getAwsConnections();
		TestProgram.http("POST", "/rest/aws/add", "name", name + "-new", "api_key", "S3RVER", "api_secret", "s3cr3t", "regions", "us-west-2", "ignore_unknown", "0", "vip_start", "100.64.0.1");
		assertEquals(1, TestProgram.sql("select 1 from awsconnections where name=?", name + "-new").size());
		assertEquals(1, TestProgram.sql("select 1 from aws_s3_bucket_config where fk_config_id=? and bucket_name=?", name + "-new", "renamed-" + RUN).size());

		TestProgram.http("POST", "/rest/aws/remove", "name", name + "-new");
		// The check covers the whole table, not just this name.
		assertEquals(0, TestProgram.sql("select 1 from awsconnections").size());
		assertEquals(0, TestProgram.sql("select 1 from aws_s3_bucket_config where fk_config_id=?", name + "-new").size());
	}

	@Test
	void pollingReadsNewVpcFlowLogsOfTwoBucketsOnceIntoFlows() throws Exception {
		ROS ros = TestProgram.get();
		ec2("eu-west-1", new String[][] { { "i-p1", "eni-p1", "10.30.0.5" }, { "i-p2", "eni-p2", "10.30.0.6" } }, new String[0][]);
		String a = "poll-a-" + RUN, b = "poll-b-" + RUN;
		s3put(a, new byte[0]);
		s3put(b, new byte[0]);
		CCloudConnectionManager manager = new CCloudConnectionManager(ros);
		CAWSConnections conn = manager.addAWSConnection("poll-" + RUN, "S3RVER", "x", "eu-west-1", 0, CROSUtils.inet_atob("100.65.0.1"), BigInteger.ZERO, RUN, "", true);
		conn.populateAllInstances();
		// Populating instances stores each instance's address as a number in cloudinstancetoip.
		assertEquals(CROSUtils.inet_atob("10.30.0.5"), new BigDecimal(TestProgram.sql("select ip from cloudinstancetoip where instanceid='i-p1'").get(0)[0].toString()).toBigInteger());
		manager.getAwsConnections();
		// Only bucket b deletes its objects after reading, which the 404 below shows.
		ros.databaseManager.executePrepared("update aws_s3_bucket_config set delete_logs_after='on' where bucket_name=?", new Object[] { b });

		// A file already there at the first poll is never read: the three flows checked below come
		// from ports 22, 80 and 443, not 1.
		s3put(a + "/before.log.gz", gzip(line("eni-p1", "10.30.0.5", 1)));
		Thread.sleep(1000); // listings give whole seconds
		poll(manager, 1, a, b);
		s3put(a + "/x/1.log.gz", gzip(line("eni-p1", "10.30.0.5", 443), line("eni-unknown", "10.30.9.9", 80)));
		s3put(b + "/x/2.log.gz", gzip(line("eni-p2", "10.30.0.6", 22)));
		poll(manager, 2, a, b);

		Vector<Object[]> flows = TestProgram.sql("select device, dstport from flows where srcadd between ? and ? order by dstport", CROSUtils.inet_atob("10.30.0.0"), CROSUtils.inet_atob("10.30.255.255"));
		assertEquals(3, flows.size());
		assertEquals(CROSUtils.inet_atob("10.30.0.6"), device(flows.get(0)));
		assertEquals(CROSUtils.inet_atob("100.65.0.1"), device(flows.get(1)));
		assertEquals(CROSUtils.inet_atob("10.30.0.5"), device(flows.get(2)));
		assertEquals(1L, statistics(a).get(1)[0]);
		assertEquals(1L, statistics(b).get(1)[0]);
		HttpURLConnection gone = (HttpURLConnection) URI.create("http://127.0.0.1:4569/" + b + "/x/2.log.gz").toURL().openConnection();
		assertEquals(404, gone.getResponseCode());

		// A third poll with nothing new records zero files for a.
		poll(manager, 3, a);
		assertEquals(0L, statistics(a).get(2)[0]);
	}

	@Test
	void aFileAfterMoreFilesThanTheConnectionPoolHoldsIsStillRead() throws Exception {
		String bucket = "pool-" + RUN;
		s3put(bucket, new byte[0]);
		CCloudConnectionManager manager = new CCloudConnectionManager(TestProgram.get());
		manager.addAWSConnection("pool-" + RUN, "S3RVER", "x", "ca-central-1", 0, CROSUtils.inet_atob("100.68.0.1"), BigInteger.ZERO, RUN, "", true);
		manager.getAwsConnections();
		poll(manager, 1, bucket);
		ByteArrayOutputStream empty = new ByteArrayOutputStream();
		// Closing at once gives a valid GZIP file with no content.
		new GZIPOutputStream(empty).close();
		// Fifty empty files sort before z.log.gz, and the second run must still report the one
		// file that holds a flow line.
		for (int i = 0; i < 50; i++) {
			s3put(bucket + "/empty/" + i + ".log.gz", empty.toByteArray());
		}
		s3put(bucket + "/z.log.gz", gzip(line("eni-pool", "10.31.0.1", 443)));
		poll(manager, 2, bucket);
		assertEquals(1L, statistics(bucket).get(1)[0]);
	}

	@Test
	void parserFollowsTheHeaderSkipsNoDataAndNumbersUnknownInterfaces() throws Exception {
		ROS ros = TestProgram.get();
		CCloudConnectionManager manager = new CCloudConnectionManager(ros);
		AwsS3Context ctx = manager.addAWSConnection("parse-" + RUN, "S3RVER", "x", "eu-west-1", 0, CROSUtils.inet_atob("100.66.0.1"), BigInteger.ZERO, RUN, "", true).getContext();
		// The parser writes through the context's customer data, set here to the program's own.
		ctx.customerData = ROS.customerData;
		AwsBucketStatistic stat = new AwsBucketStatistic();
		// A shuffled column order; each field is found by its header name.
		String header = "srcaddr dstaddr interface-id log-status action protocol srcport dstport packets bytes start end";
		new AwsParserV1(stat, ctx, header, null).parse(new BufferedReader(new StringReader(String.join("\n",
				"10.50.0.1 10.99.0.1 eni-v1 OK REJECT 17 53 53 1 60 1700000000 1700000001",
				"- - eni-v1 NODATA - - - - - - 1700000000 1700000001",
				"10.50.0.2 10.99.0.1 eni-v2 OK ACCEPT 6 1 2 1 60 1700000000 1700000001",
				"10.50.0.3 10.99.0.1 eni-v1 OK ACCEPT 6 1 2 1 60 1700000000 1700000001"))), RUN);
		assertEquals(4, stat.totalLines);
		assertEquals(3, stat.totalFlows);
		Vector<Object[]> flows = TestProgram.sql("select device, proto, dstport from flows where srcadd between ? and ? order by srcadd", CROSUtils.inet_atob("10.50.0.1"), CROSUtils.inet_atob("10.50.0.3"));
		assertEquals(CROSUtils.inet_atob("100.66.0.1"), device(flows.get(0)));
		assertEquals(17, flows.get(0)[1]);
		assertEquals(CROSUtils.inet_atob("100.66.0.2"), device(flows.get(1)));
		assertEquals(CROSUtils.inet_atob("100.66.0.1"), device(flows.get(2)));

		// With ignore flag 1, a line from an unknown interface adds no flow, so totalFlows stays
		// 3.
		AwsS3Context ignoring = manager.addAWSConnection("ignore-" + RUN, "IGNORING", "x", "eu-west-1", 1, CROSUtils.inet_atob("100.67.0.1"), BigInteger.ZERO, RUN, "", true).getContext();
		ignoring.customerData = ROS.customerData;
		new AwsParserV1(stat, ignoring, HEADER, null).parse(new BufferedReader(new StringReader(line("eni-v9", "10.50.0.9", 1))), RUN);
		assertEquals(3, stat.totalFlows);
	}

	@Test
	void subnetsBecomePrivateSubnetsAndStaleOnesAreRemoved() throws Exception {
		ROS ros = TestProgram.get();
		CAWSConnections conn = new CCloudConnectionManager(ros).addAWSConnection("subnets-" + RUN, "S3RVER", "x", "ap-south-1", 0, BigInteger.ONE, BigInteger.ZERO, RUN, "", true);
		// Pass 1 stores each subnet as a customer setting keyed by network and mask as unsigned
		// numbers.
		ec2("ap-south-1", new String[0][], new String[][] { { "subnet-1", "10.60.1.0/24" }, { "subnet-2", "10.60.2.0/24" } });
		conn.populateSubnets(1);
		String key2 = "privateSubnet_" + CROSUtils.inet_atob("10.60.2.0") + " " + CROSUtils.inet_atob("255.255.255.0");
		assertEquals(1, TestProgram.sql("select 1 from customersettings where key=?", key2).size());

		ec2("ap-south-1", new String[0][], new String[][] { { "subnet-1", "10.60.1.0/24" } });
		// Pass 2, without subnet-2, removes its setting and map entry but keeps subnet-1.
		conn.populateSubnets(2);
		assertEquals(0, TestProgram.sql("select 1 from customersettings where key=?", key2).size());
		assertFalse(conn.getSubnets().containsKey("subnet-2"));
		assertTrue(conn.getSubnets().containsKey("subnet-1"));
	}
}
