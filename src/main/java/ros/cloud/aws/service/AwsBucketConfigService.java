/*
 * Caches the rows of aws_s3_bucket_config in a vector that each refresh replaces whole rather than
 * changing in place. The singleton loads all rows when it is first created. Adding buckets or
 * removing a connection's rows writes to the table and then reloads the cache. isBucketTurnedOn
 * and the duplicate check read the cached vector, while loadAwsS3BucketConfigByBucketName queries
 * the table on each call.
 */
package ros.cloud.aws.service;

import java.util.Vector;

import ros.CCustomerData;
import ros.CDatabaseManager;
import ros.CROSUtils;
import ros.cloud.aws.bean.AwsS3BucketConfig;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Bucket;

/**
 * The bucket configs of table aws_s3_bucket_config, where fk_config_id is the connection's name,
 * cached in memory.
 */
public class AwsBucketConfigService {
	private static AwsBucketConfigService instance;
	private volatile Vector<AwsS3BucketConfig> configs = new Vector<AwsS3BucketConfig>();
	/**
	 * Read from CCustomerData.ros when the instance is created, so that field must be set before
	 * the first getInstance.
	 */
	private CDatabaseManager db = CCustomerData.ros.databaseManager;

	public static synchronized AwsBucketConfigService getInstance() {
		if (instance == null) {
			instance = new AwsBucketConfigService();
			instance.dbRefreshAllAwsS3BucketConfigs();
		}
		return instance;
	}

	private static Vector<AwsS3BucketConfig> toConfigs(Vector<Object[]> rows) {
		Vector<AwsS3BucketConfig> v = new Vector<AwsS3BucketConfig>();
		for (Object[] o : rows) {
			v.add(new AwsS3BucketConfig((String) o[0], (String) o[1], (String) o[2], (String) o[3], (String) o[4]));
		}
		return v;
	}

	public void dbRefreshAllAwsS3BucketConfigs() {
		configs = toConfigs(db.getVectorFromDBKW2("select fk_config_id, bucket_name, bucket_region, collect, delete_logs_after from aws_s3_bucket_config"));
	}

	/**
	 * Records, collected and with delete-after "off", each bucket the connection sees in this
	 * region that has no row yet.
	 */
	public synchronized void dbRefreshAwsConnections(String connectionName, String apiKey, String apiSecret, String region) {
		boolean added = false;
		try (S3Client s3Client = CROSUtils.awsS3Client(apiKey, apiSecret, region)) {
			for (Bucket bucket : s3Client.listBuckets().buckets()) {
				// A bucket is matched by connection and name only, so a bucket already recorded
				// under another region is not added again.
				if (find(connectionName, bucket.name()) == null) {
					db.executePrepared("insert into aws_s3_bucket_config (fk_config_id, bucket_name, bucket_region, collect, delete_logs_after) values (?,?,?,'on','off')",
							new Object[] { connectionName, bucket.name(), region });
					added = true;
				}
			}
		}
		// The cache is reloaded only when a row was inserted, which spares a full query on polls
		// that find nothing new.
		if (added) {
			dbRefreshAllAwsS3BucketConfigs();
		}
	}

	public void dbRemoveBucketConfigsForConnectionName(String connectionName) {
		db.executePrepared("delete from aws_s3_bucket_config where fk_config_id=?", new Object[] { connectionName });
		dbRefreshAllAwsS3BucketConfigs();
	}

	private AwsS3BucketConfig find(String connectionName, String bucketName) {
		for (AwsS3BucketConfig c : configs) {
			if (c.connectionName.equals(connectionName) && c.bucketName.equals(bucketName)) {
				return c;
			}
		}
		return null;
	}

	public boolean isBucketTurnedOn(String connectionName, String bucketName) {
		AwsS3BucketConfig c = find(connectionName, bucketName);
		// A bucket with no row counts as off, and so does any collect value other than exactly
		// "on".
		return c != null && "on".equals(c.collect);
	}

	/**
	 * Read from the table, so a change to delete_logs_after counts at the bucket's next run; null
	 * when the bucket has no row.
	 */
	public AwsS3BucketConfig loadAwsS3BucketConfigByBucketName(String bucketName) {
		Vector<AwsS3BucketConfig> v = toConfigs(db.getVectorFromDBprepared("select fk_config_id, bucket_name, bucket_region, collect, delete_logs_after from aws_s3_bucket_config where bucket_name=?", new Object[] { bucketName }));
		// Matches on bucket name alone; when rows of several connections share the name, the first
		// row the query returns is used.
		return v.isEmpty() ? null : v.get(0);
	}
}
