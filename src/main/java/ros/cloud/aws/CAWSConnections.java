/*
 * Holds one AWS account connection: its credentials, comma-separated region list and virtual-IP
 * range, plus the polling built on them. For each region, populateAllInstances and populateSubnets
 * open an EC2 client, page through the describe calls and merge the results into the instances and
 * subnets maps, keyed by AWS id. Subnets not seen in a poll are then dropped. doInit fills
 * per-connection cache maps and the shared AwsS3Context from stored device rows, and it must run
 * before doProcess, which reads that context. doProcess lists S3 buckets and starts one
 * AwsS3BucketProcessor thread per enabled bucket, each given a clone of the context.
 */
package ros.cloud.aws;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import ros.CDevice;
import ros.CDeviceManager;
import ros.CROSUtils;
import ros.ROS;
import ros.cloud.CCloudConnectionManager;
import ros.cloud.CCloudConnections;
import ros.cloud.CCloudServerDiscovery;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.bean.caches.CacheDevice;
import ros.cloud.aws.bean.caches.CacheString;
import ros.cloud.aws.bean.maps.AwsConnMapCacheHolder;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.aws.service.AwsDeviceHelperService;
import ros.cloud.aws.workers.AwsS3BucketProcessor;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.ec2.Ec2Client;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesRequest;
import software.amazon.awssdk.services.ec2.model.DescribeInstancesResponse;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsRequest;
import software.amazon.awssdk.services.ec2.model.DescribeSubnetsResponse;
import software.amazon.awssdk.services.ec2.model.Instance;
import software.amazon.awssdk.services.ec2.model.Reservation;
import software.amazon.awssdk.services.ec2.model.Subnet;
import software.amazon.awssdk.services.ec2.model.Tag;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;
import software.amazon.awssdk.services.s3.model.GetBucketLocationRequest;
import software.amazon.awssdk.services.s3.model.GetBucketLocationResponse;

public class CAWSConnections extends CCloudConnections {

	private static final org.apache.log4j.Logger log = Logger.getLogger("CAWSConnections");

	public String api_key;
	public String api_secret;
	/**
	 * Comma-separated region names. Every per-region loop and getFirstRegion split this string
	 * again on each call.
	 */
	public String regions;
	/**
	 * Split copy of regions, rebuilt by both the constructor and update so it follows any change
	 * to the string.
	 */
	public List<String> cacheAllRegions;
	/**
	 * Zero is shown as "no" by getIgnoreUnknown, and any other value as "yes".
	 */
	public long ignoreUnknownDevices;
	public BigInteger virtualIpStart;
	/**
	 * The last virtual IP recorded for this connection. A value one below virtualIpStart stands
	 * for the state where none has been recorded. It is mirrored into AwsConnMapCacheHolder under
	 * the connection name.
	 */
	public BigInteger lastVirtualIp;
	public String name;
	public long created;
	public String userid;
	public volatile boolean initialized;
	/**
	 * Epoch millis at the end of the last doProcess. Zero means never, which getLastPolledSeconds
	 * reports as "Not Polled Yet".
	 */
	private long lastCollected = 0;

	/**
	 * Instances keyed by instance id, filled by addInstance across all regions of this connection.
	 * Each entry carries its own region for filtering.
	 */
	private ConcurrentHashMap<String, AWSCEC2Instance> instances = new ConcurrentHashMap<String, AWSCEC2Instance>();

	/**
	 * @return the subnets
	 */
	public ConcurrentHashMap<String, CAWSSubnet> getSubnets() {
		return subnets;
	}

	/**
	 * Entries carry the api_key they were found with, and both removal paths remove only entries
	 * whose key matches this connection's.
	 */
	private ConcurrentHashMap<String, CAWSSubnet> subnets = new ConcurrentHashMap<String, CAWSSubnet>();
	/**
	 * Bucket name mapped to the epoch millis when its last worker was started, or 0 for a bucket
	 * seen but not yet dispatched.
	 */
	private Map<String, Long> lastCollectedPerBucket = new ConcurrentHashMap<>();

	public String toString() {
		return type + " " + name + " " + api_key + " " + regions + " " + CROSUtils.getDateLong(created) + " " + userid;
	}

	public CCloudServerDiscovery serverDiscovery = new CCloudServerDiscovery();
	/**
	 * Template context set by doInit and filled per bucket in processS3BucketData. Workers get
	 * ctx.clone(), not ctx itself, since this object is overwritten for the next bucket.
	 */
	AwsS3Context ctx;

	/**
	 * regions must be non-null because it is split at once. A stored lastVirtualIp of zero means
	 * nothing was persisted, so the counter starts just below the range.
	 */
	public CAWSConnections(CCloudConnectionManager manager, String name, String api_key, String api_secret,
			String regions, long ignoreUnknownDevices, BigInteger virtualIpStart, BigInteger lastVirtualIp, long created,
			String userid) {
		super(manager, "aws");
		this.api_key = api_key;
		this.api_secret = api_secret;
		this.regions = regions;
		// Split on "," with no trimming, so "us-east-1, eu-west-1" yields " eu-west-1" with a
		// leading space.
		this.cacheAllRegions = Arrays.asList(this.regions.split(","));

		this.ignoreUnknownDevices = ignoreUnknownDevices;
		this.virtualIpStart = virtualIpStart;
		if (lastVirtualIp.equals(BigInteger.ZERO)) {
			this.lastVirtualIp = virtualIpStart.subtract(BigInteger.ONE);
		} else {
			this.lastVirtualIp = lastVirtualIp;
		}
		this.name = name;
		this.created = created;
		this.userid = userid;
		// Publishes the starting counter under this connection's name so shared cache code can
		// read it.
		AwsConnMapCacheHolder.getInstance().lastAssignedVipsPerConnection.put(this.name, this.lastVirtualIp);
	}

	@Override
	public String getName() {
		return name;
	}

	public long getCreated() {
		return created;
	}

	public String getCreatedH() {
		return CROSUtils.getDateLong(created);
	}

	public String getLastPolledH() {
		return CROSUtils.getDateLong(lastCollected);
	}

	/**
	 * Whole seconds since the last poll, truncated. A poll 90,500 ms ago gives "90".
	 */
	public String getLastPolledSeconds() {
		if (lastCollected == 0) {
			return "Not Polled Yet";
		} else {
			int p = (int) ((System.currentTimeMillis() - lastCollected) / 1000);
			return p + "";
		}
	}

	public String getUserid() {
		return userid;
	}

	public String getAws_api_key() {
		return api_key;
	}

	public String getAws_secret() {
		return api_secret;
	}

	public String getRegions() {
		return regions;
	}

	public String getVirtualIpStart() {
		return CROSUtils.inet_btoa(virtualIpStart);
	}

	public String getIgnoreUnknown() {
		return ignoreUnknownDevices == 0 ? "no" : "yes";
	}

	/**
	 * The field order here (type first, api_key last) differs from the constructor's parameter
	 * order, so code that saves or reloads these values must follow this array's order.
	 */
	public Object[] getSaveObject() {
		return new Object[] { type, name, api_secret, regions, ignoreUnknownDevices, virtualIpStart, lastVirtualIp,
				created, userid, api_key };
	}

	/**
	 * api_key is never changed here. Because name is assigned first, a republished counter is
	 * stored under the new name.
	 */
	public void update(String name, String api_secret, String api_regions, BigInteger virtualIpStart,
			long ignoreUnknownDevices, long created, String userid) {
		this.name = name;
		this.api_secret = api_secret;
		this.regions = api_regions;
		this.cacheAllRegions = Arrays.asList(this.regions.split(","));
		this.ignoreUnknownDevices = ignoreUnknownDevices;
		// The comparison must run before virtualIpStart is overwritten on the next lines. Only a
		// moved range start resets the counter to start minus one. An unchanged start keeps the
		// existing counter.
		if (!this.virtualIpStart.equals(virtualIpStart)) {
			this.lastVirtualIp = virtualIpStart.subtract(BigInteger.ONE);
			AwsConnMapCacheHolder.getInstance().lastAssignedVipsPerConnection.put(this.name, this.lastVirtualIp);
		}
		this.virtualIpStart = virtualIpStart;
		this.created = created;
		this.userid = userid;
	}

	@Override
	public void populateAllInstances() {
		// Each region gets its own client, closed in finally even when the call throws. A failure
		// in one region is logged, and the loop goes on to the next.
		for (String testRegion : regions.split(",")) {
			log.debug("Getting for region " + testRegion + " " + this);
			Ec2Client ec2Client = CROSUtils.awsEC2Client(api_key, api_secret, testRegion);
			try {
				populateInstancesByRegion(ec2Client, testRegion);
			} catch (Exception e) {
				log.warn(e.getMessage());
			} finally {
				ec2Client.close();
			}
		}
	}

	@Override
	public void populateSubnets(long polltime) {
		for (String testRegion : regions.split(",")) {
			log.debug("DescribeSubnetsResponse: for each:region " + testRegion + " " + this);
			Ec2Client ec2Client = CROSUtils.awsEC2Client(api_key, api_secret, testRegion);
			try {
				populateSubnetsByRegion(ec2Client, testRegion, polltime);
			} catch (Exception e) {
				log.warn(e.getMessage());
			} finally {
				ec2Client.close();
			}
		}
	}

	/**
	 * Rebuilds this connection's caches from stored rows, then loads instance information into a
	 * fresh context. Any exception is logged, and the "finished" message is still written, so a
	 * failed init leaves the maps partly filled.
	 */
	public void doInit() {
		log.info(String.format("Start Initialization for AWS connection [%s]", name));
		try {
			String connName = name;
			AwsDeviceHelperService deviceHelper = AwsDeviceHelperService.getInstance();
			AwsConnMapCacheHolder.getInstance().createConnCacheMaps(connName);
			CDeviceManager deviceManager = CDeviceManager.getInstance();
			// Row layout as used below: [0] interface id, [1] instance id, [2] IP as a dotted
			// string, [3] sysobjectid.
			Vector<Object[]> existingInterfaceInstanceIds = deviceHelper
					.selectInterfaceInstanceIdsDevicesForConnection(connName);
			Map<String, CacheDevice> instanceToDevice = AwsConnMapCacheHolder.getInstance()
					.getInstanceIdToCDeviceMap(connName);
			Map<String, CacheDevice> interfaceToDevice = AwsConnMapCacheHolder.getInstance()
					.getInterfaceIdToCDeviceMap(connName);
			Map<String, CacheString> instanceToIp = AwsConnMapCacheHolder.getInstance().getInstanceIdToIpMap(connName);
			Map<String, CacheString> interfaceToIp = AwsConnMapCacheHolder.getInstance().getInterfaceIdToIpMap(connName);

			Map<String, CacheDevice> virtualIpToCDeviceMap = AwsConnMapCacheHolder.getInstance()
					.getVirtualIpToCDeviceMap(connName);

			// A new context on each init, so doProcess works with the one built by the latest
			// doInit.
			ctx = new AwsS3Context(this);
			for (Object[] row : existingInterfaceInstanceIds) {
				// The IP is the device lookup key, so rows without one cannot be resolved and are
				// skipped before any map is touched.
				if (row[2] == null) {
					log.error("AWS-null-error; IP is null, skipping" + " ; connectionName = " + connName);
					continue;
				}
				CDevice cDevice = deviceManager.getDevice(CROSUtils.inet_atob((String) row[2]), 5);
				log.warn("Adding new device from init:" + cDevice);
				// The same CacheDevice and CacheString objects go into every map for this row, so
				// the interface, instance and IP views share them.
				CacheDevice cacheDev = new CacheDevice(cDevice);
				CacheString cacheIp = new CacheString((String) row[2]);
				if (row[0] != null) {
					interfaceToDevice.put((String) row[0], cacheDev);
					interfaceToIp.put((String) row[0], cacheIp);
					log.warn("Adding new device from init to interfaceIdToCDeviceMap :" + cDevice);
					ctx.interfaceIdToCDeviceMap.put((String) row[0], cacheDev);
				} else {
					log.warn(String.format("AWS-null; interfaceId is null for connectionName [%s]", name));
				}

				if (row[1] != null) {
					instanceToDevice.put((String) row[1], cacheDev);
					ctx.instanceIdToCDeviceMap.put((String) row[1], cacheDev);
					log.warn("Adding new device from init to instanceIdToCDeviceMap :" + cDevice);
					instanceToIp.put((String) row[1], cacheIp);
				} else {
					log.warn(String.format("AWS-null; instanceId is null for connectionName [%s]", name));
				}

				if (row[3] != null) {
					// Only rows marked AWS_DEVICE_VIRTUAL are indexed by IP in the virtual map.
					// Other device types appear only under interface and instance ids.
					if (StringUtils.equals((String) row[3], "AWS_DEVICE_VIRTUAL")) {
						virtualIpToCDeviceMap.put((String) row[2], cacheDev);
					}
				} else {
					log.warn(String.format("AWS-null; sysobjectid is null for connectionName [%s]", name));
				}
			}
			// Runs after the id maps in ctx are filled, so the loaded instance data can be matched
			// against them.
			deviceHelper.loadAllInstancesInformation(ctx);
		} catch (Exception e) {
			log.error(e.getMessage(), e.fillInStackTrace());
		}
		log.info(String.format("Initialization finished for AWS connection [%s]", name));
	}

	@Override
	public void doProcess() {
		// The timestamp is set once the bucket threads have been started, not when they finish.
		processS3BucketData();
		lastCollected = System.currentTimeMillis();
	}

	public AwsS3Context getContext() {
		return this.ctx;
	}

	private void processS3BucketData() {
		// A single client built on the first configured region lists all buckets for the account.
		// Each bucket's own region is looked up separately below.
		S3Client s3Client = CROSUtils.awsS3Client(api_key, api_secret, getFirstRegion());
		// Instance information is reloaded into ctx on every pass, before any bucket context is
		// cloned.
		AwsDeviceHelperService.getInstance().loadAllInstancesInformation(ctx);
		List<Bucket> buckets = s3Client.listBuckets().buckets();
		log.debug(String.format("AWS Available buckets size [%s]", buckets.size()));
		for (Bucket bucket : buckets) {
			try {
				// first time? init to past
				if (lastCollectedPerBucket.get(bucket.name()) == null) {
					lastCollectedPerBucket.put(bucket.name(), 0L);
				}
				if (AwsBucketConfigService.getInstance().isBucketTurnedOn(name, bucket.name())) {
					try {
						GetBucketLocationRequest getBucketLocReq = GetBucketLocationRequest.builder()
								.bucket(bucket.name()).build();

						GetBucketLocationResponse getBucketLocResp = s3Client.getBucketLocation(getBucketLocReq);
						// Buckets with an empty location constraint are treated as us-east-1. Any
						// other value is used as the region id unchanged.
						ctx.bucketRegion = StringUtils.isEmpty(getBucketLocResp.locationConstraintAsString())
								// an empty location constraint falls back to us-east-1
								? Region.US_EAST_1.id()
								: getBucketLocResp.locationConstraintAsString();

						// All per-bucket fields must be set before ctx.clone() on the thread line,
						// since the clone is what the worker keeps.
						ctx.bucketName = bucket.name();
						ctx.lastCollected = lastCollectedPerBucket.get(ctx.bucketName);
						ctx.customerData = ROS.customerData;
						ctx.cDeviceManager = CDeviceManager.getInstance();
						log.debug(String.format(
								"Starting a separate BucketProcessor Thread for BucketName [%s] Account region [%s] Bucket region [%s]",
								ctx.bucketName, this.regions, ctx.bucketRegion));
						new Thread(new AwsS3BucketProcessor(ctx.clone(), bucket.name())).start();
						// Advanced only after the thread starts. If the location lookup or the
						// start throws, the old value stays, and the next pass hands the same
						// starting time to the next worker.
						lastCollectedPerBucket.put(ctx.bucketName, System.currentTimeMillis());
					} catch (Exception ex) {
						log.warn(ex, ex.fillInStackTrace());
						log.warn(String.format(
								"Authentication-AWS-1 connection name [%s], key [%s], bucketName [%s], region [%s]",
								name, api_key, ctx.bucketName, ctx.bucketRegion));
					}
				}
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
				log.warn(String.format("Authentication-AWS-2 connection name [%s], key [%s], bucketName [%s]",
						name, api_key, bucket.name()));
				
			}
		}
		s3Client.close();
	}
	

	@Override
	public JSONObject test(String testregion) {
		JSONObject ret = new JSONObject();
		ret.put("key", api_key + "_" + testregion);

		JSONObject s3results = new JSONObject();
		JSONObject ec2results = new JSONObject();
		S3Client s3Client = CROSUtils.awsS3Client(api_key, api_secret, testregion);
		try {
			s3results.put("buckets", s3Client.listBuckets().buckets().size());
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			s3results.put("error", e.getMessage());
		}
		s3Client.close();

		Ec2Client ec2Client = CROSUtils.awsEC2Client(api_key, api_secret, testregion);

		try {
			populateInstancesByRegion(ec2Client, testregion);
			// Counts every stored instance for the region, including ones added by earlier polls
			// and no longer reported.
			ec2results.put("instances", getRegionSizeIntanceCount(testregion));
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			ec2results.put("error", e.getMessage());
		}
		ec2Client.close();
		return ret.put("testTypes", new JSONArray().put("EC2").put("S3")).put("EC2", ec2results).put("S3", s3results);
	}

	/**
	 * Linear scan over all instances. The region is compared exactly, so it must match the region
	 * string used when the instance was added.
	 */
	public Vector getInstances(String region) {
		Vector<AWSCEC2Instance> l = new Vector<AWSCEC2Instance>();
		for (AWSCEC2Instance i : instances.values()) {
			if (i.region.equals(region)) {
				l.add(i);
			}
		}
		return l;
	}

	@Override
	public ConcurrentHashMap<String, AWSCEC2Instance> getInstances() {
		return instances;
	}

	/**
	 * A new id creates a wrapper and registers it both here and in manager.allInstances. A known
	 * id is updated in place, and its region is overwritten with thisregion.
	 */
	public AWSCEC2Instance addInstance(Instance instance, String thisregion) {
		AWSCEC2Instance ins = null;
		if (!instances.containsKey(instance.instanceId())) {
			ins = new AWSCEC2Instance(instance.instanceId(), thisregion, this);

			ins.update(instance, thisregion);
			instances.put(instance.instanceId(), ins);
			manager.allInstances.put(instance.instanceId(), ins);
		} else {
			ins = instances.get(instance.instanceId());
			ins.update(instance, thisregion);
		}
		return ins;
	}

	@Override
	public void populateInstancesByRegion(Ec2Client ec2, String thisregion) {
		log.info("populateInstancesByRegion begin " + thisregion + " " + this);
		DescribeInstancesRequest request = DescribeInstancesRequest.builder().build();
		String nextToken = null;
		do {
			DescribeInstancesResponse response = ec2.describeInstances(request);

			for (Reservation reservation : response.reservations()) {
				for (Instance instance : reservation.instances()) {
					log.debug("populateInstancesByRegion: for each instance");
					addInstance(instance, thisregion);

					log.debug("populateInstancesByRegion finished");
				}
			}
			nextToken = response.nextToken();
			// On the last page the token is null, so the rebuilt request is never sent.
			request = request.toBuilder().nextToken(nextToken).build();
		} while (nextToken != null);
	}

	public void populateSubnetsByRegion(Ec2Client ec2, String thisregion, long polltime) {
		log.debug("populateInstancesByRegion begin " + thisregion + " " + this);
		DescribeSubnetsRequest request = DescribeSubnetsRequest.builder().build();
		String nextToken = null;
		do {
			DescribeSubnetsResponse response = ec2.describeSubnets(request);

			for (Subnet entry : response.subnets()) {
				String name = null;
				if (entry.hasTags()) {
					for (Tag tag : entry.tags()) {
						if (tag.key().equals("Name")) {
							name = tag.value();
						}
					}
				}
				if (name == null) {
					name = entry.subnetId() + " " + entry.cidrBlock() + " " + thisregion;
				}
				if (!subnets.containsKey(entry.subnetId())) {
					CAWSSubnet awss = new CAWSSubnet(api_key, entry.subnetId(), entry.vpcId(), thisregion,
							entry.cidrBlock(), name, polltime);
					subnets.put(entry.subnetId(), awss);
					log.debug("DescribeSubnetsResponse: new:" + awss);
				} else {
					CAWSSubnet awss = subnets.get(entry.subnetId());
					awss.update(entry.vpcId(), thisregion, entry.cidrBlock(), name, polltime);
					log.debug("DescribeSubnetsResponse: update:" + awss);
				}
				if (entry.cidrBlock().contains("/")) {
					String[] d = entry.cidrBlock().split("/");
					try {
						manager.ros.addPrivateSubnet(d[0], Integer.parseInt(d[1]), name, 1, false);
					} catch (Exception e) {
						log.warn(e, e.fillInStackTrace());
					}
				}
			}
			nextToken = response.nextToken();
			request = request.toBuilder().nextToken(nextToken).build();
		} while (nextToken != null);
		// drop subnets of this account that were not seen in this poll
		subnets.forEach((key, value) -> {
			if (api_key.equals(value.api_key) && value.lastSeen < polltime) {
				subnets.remove(key, value);
				manager.ros.databaseManager.executePrepared("delete from customersettings where key =?",
						new Object[] { "privateSubnet_" + value.ip + " " + value.mask });
			}
		});
	}

	/**
	 * Drops every subnet found with this connection's api_key: its settings row is deleted and the
	 * subnet is deregistered using dotted ip and mask strings.
	 */
	public void remove() {
		subnets.forEach((key, value) -> {
			if (api_key.equals(value.api_key)) {
				subnets.remove(key, value);
				manager.ros.databaseManager.executePrepared("delete from customersettings where key =?",
						new Object[] { "privateSubnet_" + value.ip + " " + value.mask });
				manager.ros.removePrivateSubnet(CROSUtils.inet_btoa(value.ip), CROSUtils.inet_btoa(value.mask), 1);
			}
		});
	}

	/**
	 * Same region filter as getInstances(String), returning only the count.
	 */
	public int getRegionSizeIntanceCount(String region) {
		int count = 0;
		for (AWSCEC2Instance i : instances.values()) {
			if (i.region.equals(region)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns the text before the first comma, or the whole string if it has no comma. For
	 * example, "us-east-1,eu-west-1" gives "us-east-1".
	 */
	public String getFirstRegion() {
		return (regions.split(","))[0];
	}

}
