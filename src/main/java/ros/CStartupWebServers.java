/*
 * Starts and stops a plain HTTP server and an HTTPS server on Jetty. Both use a MyHandler built
 * from the given ROS instance. Ports and keystore settings come from the ROS running arguments,
 * and a port of zero or less leaves that server unstarted. The servers are kept in static fields
 * so that stop() can shut down whichever of them were created. stop() is also called by
 * CWebManager before it starts its own servers on the same port arguments.
 */
package ros;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class CStartupWebServers {

    /**
     * Static so that stop() and CWebManager can reach the servers created by startHTTP and
     * startHTTPS without holding an instance; each field stays null until its start method creates
     * the server.
     */
    public static Server httpServer;
    public static Server httpsServer;
    private static Logger log = Logger.getLogger("CStartupWebServers");
    static ROS ros;

    public static void startHTTPS(ROS ros) {
        /**
         * ************************************************
         * Setup HTTPS
         *****************************************************
         */
        try {
            log.warn("httpsport starting :" + ros.getRunningArg("httpsport", "8902"));

            // httpsport falls back to "8902", so the server starts by default. A value of "0" or
            // "-1" takes the else branch and only logs, and a non-numeric value throws
            // NumberFormatException, which the catch below logs.
            if (Integer.parseInt(ros.getRunningArg("httpsport", "8902")) > 0) {
                HttpConfiguration httpsConf = new HttpConfiguration();
                httpsConf.addCustomizer(new SecureRequestCustomizer());

                httpsServer = new Server();
                httpsConf.addCustomizer(new SecureRequestCustomizer());
                SslContextFactory sslContextFactory = new SslContextFactory();

                // Both passwords are read from the keyStorePassword argument, so the key store,
                // the key manager and the trust store all share one secret.
                String keystorepass = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD");
                String truststorepass = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD");

                // With no keyStoreLocation argument, the path is
                // resourceLocation/prepos/quickstart.jks. The same file is also set as the trust
                // store a few lines below.
                sslContextFactory.setKeyStorePath(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "quickstart.jks"));
                log.warn("Starting https with keystore:" + ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "quickstart.jks"));
                sslContextFactory.setKeyStorePassword(keystorepass);
                sslContextFactory.setKeyManagerPassword(keystorepass);
                sslContextFactory.setTrustStorePath(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "quickstart.jks"));
                sslContextFactory.setTrustStorePassword(truststorepass);

                // Removes the listed single-DES and export-grade suites from those the SSL engine
                // may negotiate.
                sslContextFactory.setExcludeCipherSuites(
                    "SSL_RSA_WITH_DES_CBC_SHA",
                    "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                    "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                    "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                    "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                    "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"
                );
                // The SSL factory decrypts the bytes and hands the plain stream to the next
                // protocol, "http/1.1", which is the HttpConnectionFactory listed after it.
                ServerConnector httpsConnector = new ServerConnector(httpsServer,
                    new ConnectionFactory[]{
                        new SslConnectionFactory(sslContextFactory, "http/1.1"),
                        new HttpConnectionFactory(httpsConf)
                    }
                );

                httpsConnector.setName("secured");
                httpsConnector.setPort(Integer.parseInt(ros.getRunningArg("httpsport", "8902")));

                httpsServer.setConnectors(new Connector[]{httpsConnector});
                httpsServer.setHandler(new MyHandler(ros));
                httpsServer.start();
                log.warn(httpsServer);
            } else {
                log.warn("httpports not running :" + ros.getRunningArg("httpsport", "8902"));
            }
        } catch (Exception e) {
            // Any failure during setup or start is only logged. The httpsServer field may then
            // already refer to a new Server that was never started.
            log.warn(e, e.fillInStackTrace());
        }
    }

    public static void startHTTP(ROS ros) {
        /**
         * ************************************************
         * Setup HTTP
         *****************************************************
         */
        try {
String s=ros.runningargs.get("httpport");
log.warn(ros.runningargs.get("httpport"));
int httpport;
// A "host:port" value uses the part after the first colon, so "abc:8080" gives 8080. A plain
// "8080" goes to the else branch.
if(s.contains(":")){
String[] d=s.split(":");
httpport= Integer.parseInt(d[1]);
} else{
httpport= Integer.parseInt(s);
}
            // Zero or a negative port means the HTTP server is not wanted; nothing is created and
            // httpServer keeps its earlier value.
            if (httpport > 0) {
                httpServer = new Server(httpport);
                httpServer.setHandler(new MyHandler(ros));
                httpServer.start();
            } else {
                log.warn("httpport not running :" + httpport);
            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
    }

    /**
     * Each server is stopped in its own try, so a failure stopping HTTPS still lets the HTTP
     * server be stopped.
     */
    public static void stop() {
        if (httpsServer != null) {
            try {
                httpsServer.stop();
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }
        if (httpServer != null) {
            try {
                httpServer.stop();
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
            }
        }
    }
    /**
     * Milliseconds compared against System.currentTimeMillis() by the CWebManager constructor to
     * decide whether to pause before restarting the servers.
     */
    public static long lastload = 0l;

}
