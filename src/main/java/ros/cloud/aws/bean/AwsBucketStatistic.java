package ros.cloud.aws.bean;

import java.util.Vector;

/**
 * What one run over a bucket read: files (time, name, size), bytes, lines and flows.
 */
public class AwsBucketStatistic {
	public String bucketName;
	public long startDate;
	public long queryAndDownloadTime;
	public Vector<String[]> filesDownloaded = new Vector<String[]>();
	public long totalFileSize;
	public long totalFilesDownloaded;
	public long totalLines;
	public long totalFlows;
}
