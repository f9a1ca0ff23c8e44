/*
 * Starts the back end in a fixed order: the constructor fills runningargs with defaults and then
 * key=value arguments, and start brings up the startup servers, the database, the whitelist and
 * blacklist tables, customer 0, the AWS manager thread, one thread per Azure account, an optional
 * syslog thread and finally the web controllers. Other classes reach it through the static
 * CCustomerData.ros and ROS.customerData. Private subnets live in a map keyed by numeric address
 * and mask and are mirrored in customersettings.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.cloud.CCloudConnectionManager;
import ros.cloud.azure.CAzureAccount;
import ros.controllers.CAWSController;
import ros.controllers.CAzureController;
import ros.controllers.CDefaultController;
import ros.controllers.CStdAppsController;

/**
 * The back end: reads key=value arguments, answers through the startup servers while it loads,
 * then opens the database, loads customer 0 and the cloud connections and starts the web servers.
 */
public class ROS {
	private static final Logger log = Logger.getLogger("ROS");

	public static String ContentSecurityPolicystatic = "default-src 'self'";
	public static CCustomerData customerData;
	public static HashMap<String, Integer> triggertypesByName = new HashMap<String, Integer>();
	/**
	 * volatile so loops on other threads, such as the syslog listener, see it turn false.
	 */
	public static volatile boolean keepRunning = true;

	static {
		triggertypesByName.put("Syslog", 1);
	}

	public HashMap<String, String> runningargs = new HashMap<String, String>();
	public long startTime;
	public CDatabaseManager databaseManager;
	public ConcurrentHashMap<Integer, CWhitelist> whitelist = new ConcurrentHashMap<Integer, CWhitelist>();
	public HashMap<BigInteger, String> allBlacklists = new HashMap<BigInteger, String>();
	public ConcurrentHashMap<String, String> privateSubnets = new ConcurrentHashMap<String, String>();
	public CCloudConnectionManager awsmanager;
	public Vector<CAzureAccount> azureAccounts = new Vector<CAzureAccount>();
	public CWebManager webManager;

	public ROS(String[] args) {
		// Defaults; an argument with the same key replaces each of them.
		runningargs.put("httpport", "8080");
		runningargs.put("resourceLocation", "resources");
		runningargs.put("serverid", "ros");
		runningargs.put("dburl", "jdbc:postgresql://127.0.0.1:5433/ros");
		runningargs.put("dbuser", "ros");
		runningargs.put("dbpassword", "ros");
		for (String arg : args) {
			int i = arg.indexOf('=');
			// Arguments without "=" or starting with "=" are skipped; the value keeps any later
			// "=", e.g. "a=b=c" sets a to "b=c".
			if (i > 0) {
				runningargs.put(arg.substring(0, i), arg.substring(i + 1));
			}
		}
		startTime = System.currentTimeMillis();
		// Set here rather than in start, so code reading CCustomerData.ros, such as
		// CWeb.initVelocity and the AWS client builders, works before customer 0 is created.
		CCustomerData.ros = this;
	}

	public static void main(String[] args) {
		new ROS(args).start();
	}

	public void start() {
		CStartupWebServers.startHTTP(this);
		CStartupWebServers.startHTTPS(this);
		// Opened after the startup servers are running; a failure here throws out of start.
		databaseManager = new CDatabaseManager(runningargs.get("dburl"), runningargs.get("dbuser"), runningargs.get("dbpassword"));
		for (Object[] o : databaseManager.getVectorFromDBKW2("select id, deviceip, ip, mask from whitelist")) {
			// id must come back as Integer and the address columns as numeric, since toBigInteger
			// casts to BigDecimal.
			whitelist.put((Integer) o[0], new CWhitelist(toBigInteger(o[1]), toBigInteger(o[2]), toBigInteger(o[3])));
		}
		for (Object[] o : databaseManager.getVectorFromDBKW2("select ip, name from blacklist")) {
			allBlacklists.put(toBigInteger(o[0]), (String) o[1]);
		}
		// Created after the database is open, because its constructor reads fwnames.
		customerData = new CCustomerData(this, 0);

		awsmanager = new CCloudConnectionManager(this);
		awsmanager.setup();
		awsmanager.thread = new Thread(awsmanager, "aws");
		awsmanager.thread.start();

		for (Object[] o : databaseManager.getVectorFromDBKW2("select id, settings from azureaccounts")) {
			CAzureAccount account = new CAzureAccount(this, (String) o[0], new JSONObject((String) o[1]));
			azureAccounts.add(account);
			// Each account runs on its own thread named after its id.
			new Thread(account, "azure " + o[0]).start();
		}

		// Without a syslogport argument no syslog listener runs.
		if (runningargs.containsKey("syslogport")) {
			new Thread(new CSyslogServer(this, Integer.parseInt(runningargs.get("syslogport"))), "syslog").start();
		}

		// Controllers are added last, after the data they serve is loaded.
		webManager = new CWebManager(this);
		webManager.addController(new CDefaultController(this));
		webManager.addController(new CStdAppsController(this));
		webManager.addController(new CSyslogRulesController(this));
		webManager.addController(new CAWSController(this));
		webManager.addController(new CAzureController(this));
		log.warn("ROS started");
	}

	private static BigInteger toBigInteger(Object o) {
		// A null column becomes zero, which CWhitelist reads as any device when it is the
		// deviceip.
		return o == null ? BigInteger.ZERO : ((BigDecimal) o).toBigInteger();
	}

	public String getRunningArg(String key, String defaultValue) {
		return runningargs.getOrDefault(key, defaultValue);
	}

	public long getStartTime() {
		return startTime;
	}

	/**
	 * Only one customer is held, so every id gives customerData.
	 */
	public CCustomerData getCustomer(int customerid) {
		return customerData;
	}

	/**
	 * Keeps the subnet in memory and, unless loading, in customersettings under
	 * "privateSubnet_" + address + " " + mask, both as numbers.
	 */
	public void addPrivateSubnet(String ip, int bits, String name, int type, boolean loading) {
		String key = "privateSubnet_" + CROSUtils.inet_atob(ip) + " " + CROSUtils.getMask(bits);
		// put returns the previous name, so an unchanged name skips the database; while loading,
		// the map is updated but nothing is written.
		if (name.equals(privateSubnets.put(key, name)) || loading) {
			return;
		}
		// Delete then insert replaces any stored row for the key.
		databaseManager.executePrepared("delete from customersettings where key=?", new Object[] { key });
		databaseManager.executePrepared("insert into customersettings (key, value) values (?,?)", new Object[] { key, name });
	}

	public void removePrivateSubnet(String ip, String mask, int type) {
		String key = "privateSubnet_" + CROSUtils.inet_atob(ip) + " " + CROSUtils.inet_atob(mask);
		privateSubnets.remove(key);
		databaseManager.executePrepared("delete from customersettings where key=?", new Object[] { key });
	}
}
