package ros.cloud.aws.bean.caches;

/**
 * A cached address of an AWS interface or instance.
 */
public class CacheString {
	public String value;

	public CacheString(String value) {
		this.value = value;
	}
}
