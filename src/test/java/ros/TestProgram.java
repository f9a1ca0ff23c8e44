package ros;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.util.Vector;

/**
 * The program as the tests use it: started once per test run on free ports, on an emptied
 * database, with the S3 and EC2 stand-ins of scripts/standins.sh.
 */
public class TestProgram {
	static ROS ros;

	public static synchronized ROS get() throws Exception {
		if (ros == null) {
			try (var c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5433/ros", "ros", "ros")) {
				c.createStatement().execute("drop owned by ros");
			}
			ros = new ROS(new String[] { "httpport=" + freePort(), "httpsport=" + freePort(), "syslogport=" + freePort(),
					"s3endpoint=http://127.0.0.1:4569", "ec2endpoint=http://127.0.0.1:4570" });
			ros.start();
		}
		return ros;
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** The response of a request to the program over HTTP; params form-encoded in pairs. */
	public static HttpURLConnection http(String method, String path, String... params) throws Exception {
		StringBuilder q = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			q.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:" + get().runningargs.get("httpport") + path).toURL().openConnection();
		c.setRequestMethod(method);
		if (q.length() > 0) {
			c.setDoOutput(true);
			c.getOutputStream().write(q.toString().getBytes(StandardCharsets.UTF_8));
		}
		c.getResponseCode();
		return c;
	}

	public static String body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static Vector<Object[]> sql(String query, Object... params) throws Exception {
		return get().databaseManager.getVectorFromDBprepared(query, params);
	}
}
