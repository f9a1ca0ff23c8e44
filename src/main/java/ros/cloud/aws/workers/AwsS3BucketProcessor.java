/*
 * Lists a bucket's objects since the context's last collection time, then downloads, unzips and
 * parses each "log.gz" object not yet recorded for the customer. Shared state is ctx.customerData:
 * cloudFiles maps each seen key to the time it was first claimed, and cloudFileDups counts skipped
 * repeats. For each file, its first line and the reader positioned after it go to AwsParserV1,
 * which updates the same AwsBucketStatistic. After the loop the clients are closed and that
 * statistic is passed to AwsUtils.
 */
package ros.cloud.aws.workers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import ros.CDeviceManager;
import ros.CROSUtils;
import ros.cloud.aws.bean.AwsBucketStatistic;
import ros.cloud.aws.bean.AwsS3BucketConfig;
import ros.cloud.aws.bean.AwsS3Context;
import ros.cloud.aws.service.AwsBucketConfigService;
import ros.cloud.aws.service.AwsParserV1;
import ros.cloud.aws.service.AwsUtils;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;

/**
 * Lists the log files of a bucket since the last collection and parses each
 * file that has not been processed before.
 */
public class AwsS3BucketProcessor implements Runnable {
	private final static Logger logger = org.apache.log4j.Logger.getLogger(AwsS3BucketProcessor.class);
	/**
	 * Copied from the context when the processor is built; zero means no earlier collection.
	 */
	private long lastCollected;
	public final AwsS3Context ctx;
	private CDeviceManager cDeviceManager;
	private String bucket = "";

	public AwsS3BucketProcessor(AwsS3Context ctx, String bucket) {
		this.bucket = bucket;
		this.ctx = ctx;
		this.cDeviceManager = ctx.cDeviceManager;
		this.lastCollected = ctx.lastCollected;
		logger.warn(this);
	}

	public String toString() {

		return this.ctx.toString() + " " + this.bucket + " lastCollected:" + lastCollected + " "
				+ CROSUtils.getDateLong(lastCollected);
	}

	public static ConcurrentHashMap<String, ConcurrentHashMap<String, Long>> interfaceDirection = new ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>();

	public void run() {
		logger.warn("In logger");

		AwsBucketStatistic bcktStat = new AwsBucketStatistic();
		S3Client s3Client = CROSUtils.awsS3Client(ctx.apiKey, ctx.apiSecret, ctx.bucketRegion);
		ctx.ec2Client = CROSUtils.awsEC2Client(ctx.apiKey, ctx.apiSecret, ctx.bucketRegion);

		long queryAndDownloadStart = 0;
		bcktStat.bucketName = ctx.bucketName;
		bcktStat.startDate = queryAndDownloadStart = System.currentTimeMillis();

		// With no earlier collection, the current time is passed as the starting point instead of
		// zero.
		List<S3Object> objectSummaries = CROSUtils.s3ListAllObjectsSince(s3Client, ctx.bucketName,
				(lastCollected == 0) ? System.currentTimeMillis() : lastCollected);

		AwsS3BucketConfig bucketConfig = AwsBucketConfigService.getInstance()
				.loadAwsS3BucketConfigByBucketName(ctx.bucketName);

		// Up to here this time covers only the listing and the config lookup; each download adds
		// its own span below.
		bcktStat.queryAndDownloadTime += System.currentTimeMillis() - queryAndDownloadStart;

		logger.debug(String.format("AWS Bucket file list size [%s]", objectSummaries.size()));

		for (S3Object objectSummary : objectSummaries) {
			String contentStr = null;
			InputStream inputStream = null;
			try {
				// Only keys ending in "log.gz" are read, so "a/b.log.gz" is processed and
				// "a/b.log" is logged and skipped.
				if (!objectSummary.key().endsWith("log.gz")) {
					logger.warn("Will not process " + objectSummary.key());
					continue;
				}

				// A key already in cloudFiles only raises the duplicate count.
				if (ctx.customerData.cloudFiles.containsKey(objectSummary.key())) {
					ctx.customerData.cloudFileDups += 1;

					try {
						long firstSeen = ctx.customerData.cloudFiles.get(objectSummary.key());
						logger.debug("Will not process already processed file" + objectSummary.key()
								+ " lastCollectedL" + lastCollected + " " + CROSUtils.getDateLong(lastCollected)
								+ " firstseen processed:" + firstSeen + " " + CROSUtils.getDateLong(firstSeen) + " "
								+ this);

						continue;
					} catch (Exception e) {
						logger.warn(e, e.fillInStackTrace());
						continue;
					}
				}

				// The key is claimed before the download, so a run that fails on this file still
				// leaves it marked as seen for later checks against this map.
				ctx.customerData.cloudFiles.put(objectSummary.key(), System.currentTimeMillis());

				queryAndDownloadStart = System.currentTimeMillis();

				GetObjectRequest getObjectRequest = GetObjectRequest.builder().bucket(ctx.bucketName)
						.key(objectSummary.key()).build();

				inputStream = s3Client.getObject(getObjectRequest);

				GZIPInputStream zipInputStream = new GZIPInputStream(inputStream);

				BufferedReader in = new BufferedReader(new InputStreamReader(zipInputStream));

				// The first line is read on its own; a file whose first line is empty is skipped
				// before any statistics are counted.
				contentStr = in.readLine();

				if (StringUtils.isEmpty(contentStr)) {
					logger.warn(String.format("Empty file [%s]", objectSummary.key()));
					continue;
				}

				// The last path segment is the file name, e.g. "logs/x/f.log.gz" gives "f.log.gz".
				String[] t = objectSummary.key().split("/");

				bcktStat.filesDownloaded.add(new String[] { CROSUtils.getDateLong(System.currentTimeMillis()),
						t[t.length - 1], objectSummary.size() + "" });
				bcktStat.queryAndDownloadTime += System.currentTimeMillis() - queryAndDownloadStart;

				bcktStat.totalFileSize += objectSummary.size();

				bcktStat.totalFilesDownloaded += 1;

				// The parser receives the first line here; the rest of the reader is passed to it
				// later, in parse.
				AwsParserV1 parser = new AwsParserV1(bcktStat, ctx, contentStr, objectSummary);

				try {
					// Deletion runs before parsing and is wrapped separately, so a failed delete
					// is logged but parsing still goes ahead.
					if ("on".equals(bucketConfig.getDeleteLogsAfter())) {
						queryAndDownloadStart = System.currentTimeMillis();
						logger.debug(String.format("Delete logs after is ON for Bucket [%s], deleting file [%s]",
								ctx.bucketName, objectSummary.key()));

						DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder().bucket(ctx.bucketName)
								.key(objectSummary.key()).build();

						s3Client.deleteObject(deleteObjectRequest);
						bcktStat.queryAndDownloadTime += System.currentTimeMillis() - queryAndDownloadStart;
					}
				} catch (Exception e) {
					logger.error(String
							.format("Error encountered while attempting to process AWS file [%s] from Bucket [%s]",
									objectSummary.key(), ctx.bucketName), e);
					if (contentStr != null) {
						logger.warn(contentStr);
					} else {
						logger.warn("contentStr is null");
					}
				}

				long now = System.currentTimeMillis();

				// Parsing consumes the remaining lines of the same reader, with one timestamp
				// shared by the whole file.
				parser.parse(in, now);
			} catch (Exception e) {
				logger.error(
						String.format("Error encountered while attempting to process AWS file [%s] from Bucket [%s]",
								objectSummary.key(), ctx.bucketName),
						e);

				// The first line is logged when it was read, to help identify the failing content.
				if (contentStr != null) {
					logger.warn(contentStr);
				} else {
					logger.warn("contentStr is null");
				}

			} finally {
				// The object stream holds a pooled connection until it is closed.
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
						logger.warn(e, e.fillInStackTrace());
					}
				}
			}
		}
		// Clients are closed only after every object has been handled, and the statistic is
		// published last.
		if (ctx.ec2Client != null) {
			ctx.ec2Client.close();
		}
		s3Client.close();
		AwsUtils.addAwsBucketStatistic(bcktStat);
	}

}
