/*
 * Writes the counters of one bucket run as a row of aws_bucket_statistics. The per-file list
 * filesDownloaded is not written; the files_downloaded column takes totalFilesDownloaded.
 */
package ros.cloud.aws.service;

import ros.CCustomerData;
import ros.cloud.aws.bean.AwsBucketStatistic;

public class AwsUtils {

	/**
	 * One row of aws_bucket_statistics per bucket run.
	 */
	public static void addAwsBucketStatistic(AwsBucketStatistic s) {
		CCustomerData.ros.databaseManager.executePrepared("insert into aws_bucket_statistics (bucket_name, start_date, query_download_time, files_downloaded, total_file_size, lines, flows) values (?,?,?,?,?,?,?)",
				new Object[] { s.bucketName, s.startDate, s.queryAndDownloadTime, s.totalFilesDownloaded, s.totalFileSize, s.totalLines, s.totalFlows });
	}
}
