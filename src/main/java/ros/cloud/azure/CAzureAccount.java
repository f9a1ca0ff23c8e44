package ros.cloud.azure;

import java.math.BigInteger;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;

/**
 * An Azure account (a row of azureaccounts): its sign-in settings (clientid, clientsecret,
 * tenantid, subscriptionid, networkinterfaces: MAC to address) and its NSG log containers (rows of
 * azurecontainers), polled by its own thread.
 */
public class CAzureAccount implements Runnable {
	private static final Logger log = Logger.getLogger("CAzureAccount");
	static final DateTimeFormatter FOLDER = DateTimeFormatter.ofPattern("'y='yyyy'/m='MM'/d='dd'/h='HH'/m=00'");
	public String id;
	public JSONObject settings;
	public ROS ros;
	public ConcurrentHashMap<Long, BigInteger> macToNetworkInfo = new ConcurrentHashMap<Long, BigInteger>();
	public Vector<CAzureContainer> containers = new Vector<CAzureContainer>();

	public CAzureAccount(ROS ros, String id, JSONObject settings) {
		this.ros = ros;
		this.id = id;
		this.settings = settings;
		JSONObject interfaces = settings.optJSONObject("networkinterfaces", new JSONObject());
		for (String mac : interfaces.keySet()) {
			macToNetworkInfo.put(CROSUtils.macSmallToLong(mac), CROSUtils.inet_atob(interfaces.getString(mac)));
		}
		for (Object[] o : ros.databaseManager.getVectorFromDBprepared("select storageaccount, region, id, name, docollection, ignoreunknowns, blobsettings from azurecontainers where account=?", new Object[] { id })) {
			CAzureContainer c = new CAzureContainer(ros, id, (String) o[0], (String) o[1], (String) o[2], (String) o[3], (Boolean) o[4], (Boolean) o[5], new JSONObject((String) o[6]));
			// the container's updates find its row by these hashes
			ros.databaseManager.executePrepared("update azurecontainers set storageaccountid=?, key=? where account=? and id=?", new Object[] { c.cAzureStorageAccountID.hashCode(), c.key, id, c.id });
			containers.add(c);
		}
	}

	/**
	 * Finds each container's groups and NSGs at start and then hourly, and fetches the new blocks
	 * of the current UTC hour's logs every minute. Once the hour has changed since a container's
	 * previous poll, the previous hour's logs are polled once more first.
	 */
	@Override
	public void run() {
		long lastProcess = 0;
		HashMap<CAzureContainer, ZonedDateTime> polledHours = new HashMap<CAzureContainer, ZonedDateTime>();
		while (ROS.keepRunning) {
			try {
				long now = System.currentTimeMillis();
				boolean findGroups = now - lastProcess >= 60 * 60 * 1000;
				if (findGroups) {
					lastProcess = now;
				}
				for (CAzureContainer c : containers) {
					if (findGroups) {
						c.process(this, c.storageAccountName);
					}
					if (now - c.lastPeriodGot >= 60 * 1000) {
						ZonedDateTime hour = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.HOURS);
						ZonedDateTime polled = polledHours.put(c, hour);
						if (polled != null && polled.isBefore(hour)) {
							c.getNSGLogs(this, c.storageAccountName, hour.minusHours(1).format(FOLDER), hour.minusHours(1).toInstant().toEpochMilli());
						}
						c.getNSGLogs(this, c.storageAccountName, hour.format(FOLDER), hour.toInstant().toEpochMilli());
						c.lastPeriodGot = System.currentTimeMillis();
					}
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				log.warn(e, e.fillInStackTrace());
			}
		}
	}
}
