/*
 * Checks the running program's web front: the main page and static files under a path holding the
 * start time. The same file is fetched over HTTPS, gzipped and with the static content-security
 * policy. A 503 comes from the startup server while another program is still loading. Controllers
 * are looked up by path, with a default fallback and 404s when nothing matches.
 */
package ros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URI;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import ros.controllers.CControllerBase;

class StartAndWebTest {

	@Test
	void startedProgramServesPageStaticFilesAndRest() throws Exception {
		ROS ros = TestProgram.get();
		HttpURLConnection page = TestProgram.http("GET", "/");
		assertEquals(200, page.getResponseCode());
		assertTrue(TestProgram.body(page).contains("<h2>Standard applications</h2>"));

		HttpURLConnection css = TestProgram.http("GET", "/static/" + ros.getStartTime() + "/style.css");
		assertEquals(200, css.getResponseCode());
		assertEquals(ROS.ContentSecurityPolicystatic, css.getHeaderField("Content-Security-Policy"));

		// Accepts any certificate and host name so the test can reach the program's own HTTPS port
		// on 127.0.0.1.
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {}
			public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {}
			public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
		} }, null);
		HttpsURLConnection https = (HttpsURLConnection) URI.create("https://127.0.0.1:" + ros.runningargs.get("httpsport") + "/static/style.css").toURL().openConnection();
		https.setSSLSocketFactory(ssl.getSocketFactory());
		https.setHostnameVerifier((h, s) -> true);
		// Asking for gzip and then checking Content-Encoding shows the HTTPS static path
		// compresses on request.
		https.setRequestProperty("Accept-Encoding", "gzip");
		assertEquals(200, https.getResponseCode());
		assertEquals("gzip", https.getHeaderField("Content-Encoding"));
		assertEquals(ROS.ContentSecurityPolicystatic, https.getHeaderField("Content-Security-Policy"));
	}

	@Test
	void startupServersAnswerWhileLoading() throws Exception {
		// A second ROS, built but not started, with httpsport 0, answers through the startup
		// server only; CCustomerData.ros is set to the started program first.
		ROS loading = new ROS(new String[] { "httpport=" + TestProgram.freePort(), "httpsport=0" });
		CCustomerData.ros = TestProgram.get();
		CStartupWebServers.startHTTP(loading);
		try {
			HttpURLConnection c = (HttpURLConnection) URI.create("http://127.0.0.1:" + loading.runningargs.get("httpport") + "/").toURL().openConnection();
			assertEquals(503, c.getResponseCode());
		} finally {
			// Stopping in finally runs even when the status check fails, so the startup server
			// never outlives this test.
			CStartupWebServers.stop();
		}
	}

	@Test
	void unknownPathsFallBackToDefaultAndGive404WithoutIt() throws Exception {
		ROS ros = TestProgram.get();
		// A path naming no controller resolves to the registered default instance, while a known
		// name resolves to its own.
		CControllerBase fallback = ros.webManager.getController(new String[] { "", "nothing" });
		assertSame(CWebManager.controllers.get("default"), fallback);
		assertSame(CWebManager.controllers.get("stdapps"), ros.webManager.getController(new String[] { "", "stdapps", "add" }));
		assertEquals(404, TestProgram.http("GET", "/rest/nothing").getResponseCode());
		assertEquals(404, TestProgram.http("GET", "/nothing").getResponseCode());
		// The controllers map is static and shared by the whole run, so finally puts the same
		// default instance back.
		CWebManager.controllers.remove("default");
		try {
			assertNull(ros.webManager.getController(new String[0]));
			assertEquals(404, TestProgram.http("GET", "/").getResponseCode());
		} finally {
			CWebManager.controllers.put("default", fallback);
		}
	}
}
