package ros.cloud.aws.bean;

/**
 * A row of aws_s3_bucket_config: whether a connection's bucket is collected, and whether its log
 * files are deleted after reading ("on" or "off").
 */
public class AwsS3BucketConfig {
	public String connectionName;
	public String bucketName;
	public String bucketRegion;
	public String collect;
	public String deleteLogsAfter;

	public AwsS3BucketConfig(String connectionName, String bucketName, String bucketRegion, String collect, String deleteLogsAfter) {
		this.connectionName = connectionName;
		this.bucketName = bucketName;
		this.bucketRegion = bucketRegion;
		this.collect = collect;
		this.deleteLogsAfter = deleteLogsAfter;
	}

	public String getDeleteLogsAfter() {
		return deleteLogsAfter;
	}
}
