/*
 * Builds and runs the application's HTTP and HTTPS Jetty servers, and keeps a static registry of
 * controllers keyed by their root. Both servers get the same handler layout. Paths under /static
 * and /static/<startTime> pass through a header-setting rewrite rule and gzip to a file resource
 * handler. All other requests go through gzip to a session-enabled servlet context running CWeb
 * and CRestWeb. The constructor calls CWeb.initVelocity, may pause, stops any servers started by
 * CStartupWebServers, and then starts HTTP followed by HTTPS, logging whether each returned true.
 */
package ros;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.rewrite.handler.Rule;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

import ros.controllers.CControllerBase;

public class CWebManager {

    private static Logger log = Logger.getLogger("CWebManager");
    public Server httpServer;
    public Server httpsServer;
    ROS ros;
    /**
     * Static and shared by every CWebManager instance. Hashtable rejects null keys and values, so
     * a controller with a null root makes put throw NullPointerException.
     */
    public static final Hashtable<String, CControllerBase> controllers = new Hashtable<String, CControllerBase>();

    public CWebManager() {
    }

    CWebManager(ROS ros) {
        log.warn("startup");
        this.ros = ros;
        CWeb.initVelocity();
        // When more than 1500 ms have passed since CStartupWebServers.lastload, the thread sleeps
        // 600 ms. With lastload still 0, the difference is the whole epoch time, so the pause
        // happens.
        if (System.currentTimeMillis() - CStartupWebServers.lastload > 1500) {
            try {
                Thread.sleep(600);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Both classes read the same httpport and httpsport arguments. Stopping the servers
        // started by CStartupWebServers first keeps them from holding the ports these new servers
        // bind to.
        CStartupWebServers.stop();
        log.warn("Started http:" + startHTTP());
        log.warn("Started https:" + startHTTPS());
        log.warn("Startup Done");
    }

    /**
     * Returns false when setup throws or when start fails, and true once the server has started.
     * The result is only logged by the constructor and ignored by restartHTTPS.
     */
    private boolean startHTTPS() {
        log.warn("startHTTPS");
        try {
            String keystorepass = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD");
            String truststorepass = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD");

            httpsServer = new Server();

            // Caps a posted form body at 1,000,000 bytes, the same limit each context sets below.
            httpsServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 1000000);
            HttpConfiguration http_config = new HttpConfiguration();
            // Requests arriving on this configuration are reported as secure, under the "https"
            // scheme and the httpsport port.
            http_config.setSecureScheme("https");

            http_config.setSecurePort(Integer.parseInt(ros.getRunningArg("httpsport", "8902")));
            http_config.setOutputBufferSize(32768);
            http_config.setRequestHeaderSize(8192);
            http_config.setResponseHeaderSize(8192);
            http_config.setSendServerVersion(true);
            http_config.setSendDateHeader(false);

            http_config.addCustomizer(new SecureRequestCustomizer());

            // SSL Context Factory for HTTPS
            SslContextFactory sslContextFactory = new SslContextFactory.Server();

            // With no keyStoreLocation argument, this falls back to
            // resourceLocation/prepos/roskeystore.jks. That file also serves as the trust store,
            // opened with the keyStorePassword value.
            sslContextFactory.setKeyStorePath(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            log.warn("Starting https with keystore:" + ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            sslContextFactory.setKeyStorePassword(keystorepass);
            sslContextFactory.setKeyManagerPassword(keystorepass);
            sslContextFactory.setTrustStorePath(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
            sslContextFactory.setTrustStorePassword(truststorepass);
            sslContextFactory.setExcludeCipherSuites(
                "SSL_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_RSA_WITH_DES_CBC_SHA",
                "SSL_DHE_DSS_WITH_DES_CBC_SHA",
                "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
                "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
                "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA"
            );

            // SSL HTTP Connector
            ServerConnector https = new ServerConnector(httpsServer,
                new ConnectionFactory[]{
                    new SslConnectionFactory(sslContextFactory, HttpVersion.HTTP_1_1.asString()),
                    new HttpConnectionFactory(http_config)
                }
            );

            https.setPort(Integer.parseInt(ros.getRunningArg("httpsport", "8902")));
            // 60 * 60 * 1000 = 3,600,000 ms, so an idle connection stays open for one hour.
            https.setIdleTimeout(60 * 60 * 1000);
            httpsServer.setDumpAfterStart(false);
            httpsServer.setDumpBeforeStop(false);
            // Registers a JVM shutdown hook that stops the server when the process exits.
            httpsServer.setStopAtShutdown(true);
            httpsServer.addConnector(https);

            ContextHandlerCollection contextcollection = new ContextHandlerCollection();

            ResourceHandler resource_handler = new ResourceHandler();
            resource_handler.setDirectoriesListed(false);
            resource_handler.setResourceBase(ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static");

            HandlerList handlers = new HandlerList();
            GzipHandler gzipHandler1 = new GzipHandler();

            // Responses of 25 bytes or more are compressed, but only for PUT, POST and GET and
            // only for the listed text, JavaScript and JSON types. The second gzip handler below
            // repeats these settings for the servlet side.
            gzipHandler1.setMinGzipSize(25);
            gzipHandler1.setIncludedMethods("PUT", "POST", "GET");
            gzipHandler1.setIncludedMimeTypes("text/html",
                "text/plain",
                "text/xml",
                "text/css",
                "application/javascript",
                "text/javascript",
                "application/json"
            );

            GzipHandler gzipHandler2 = new GzipHandler();

            gzipHandler2.setMinGzipSize(25);
            gzipHandler2.setIncludedMethods("PUT", "POST", "GET");
            gzipHandler2.setIncludedMimeTypes("text/html",
                "text/plain",
                "text/xml",
                "text/css",
                "application/javascript",
                "text/javascript",
                "application/json"
            );

            gzipHandler1.setHandler(resource_handler);

            // Header addition subclass of rule.
            RewriteHandler rewriteHandler = new RewriteHandler();
            // Sets the Content-Security-Policy header as a side effect on every request that
            // reaches this rule. Returning null tells the RewriteHandler the rule did not match,
            // so the target is not rewritten and the request continues to gzip and the resource
            // handler.
            Rule rule = new Rule() {
                @Override
                public String matchAndApply(String target, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {
                    httpServletResponse.setHeader("Content-Security-Policy", ROS.ContentSecurityPolicystatic);
                    return null;
                }
            };

            rewriteHandler.addRule(rule);

            rewriteHandler.setHandler(gzipHandler1);

            handlers.setHandlers(new Handler[]{rewriteHandler});

            // Serves static files from resourceLocation/webapps/static and adds woff and woff2
            // MIME mappings so fonts get a content type.
            ContextHandler ctx = new ContextHandler("/static");
            MimeTypes mimeTypes = new MimeTypes();
            mimeTypes.addMimeMapping("woff2", "application/font-woff2");
            mimeTypes.addMimeMapping("woff", "application/font-woff");
            ctx.setMimeTypes(mimeTypes);
            ctx.setMaxFormContentSize(1000000);
            // A second static context whose path includes the start time. With a start time of
            // 12345, a request for /static/12345/app.css has the context path removed and is
            // served from the same file, app.css, as /static/app.css.
            ContextHandler ctx2 = new ContextHandler("/static/" + ros.getStartTime());
            ctx2.setMimeTypes(mimeTypes);
            ctx2.setMaxFormContentSize(1000000);

            ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
            servletHandler.setMimeTypes(mimeTypes);
            servletHandler.setMaxFormContentSize(1000000);
            servletHandler.addServlet(new ServletHolder(new CWeb(ros)), "/*");
            servletHandler.addServlet(new ServletHolder(new CRestWeb(ros)), "/rest/*");

            SessionHandler sm = new org.eclipse.jetty.server.session.SessionHandler();
            // The cookie name joins a fixed prefix with the HTTPS port and ros.startTime, so each
            // port and each start get their own session cookie. A new start time therefore ignores
            // cookies issued before.
            sm.setSessionCookie("JSESSIONIDAnuviewflow" + Integer.parseInt(ros.getRunningArg("httpsport", "8902")) + ros.startTime);
            // "none" also marks the cookie secure, because browsers accept SameSite=None only on
            // secure cookies. "lax" gives LAX, and "strict", a missing value or any other value
            // gives STRICT.
            if (ros.getRunningArg("samesite", "strict").equals("none")) {
                sm.setSameSite(HttpCookie.SameSite.NONE);
                sm.getSessionCookieConfig().setSecure(true);
                sm.setSecureRequestOnly(true);
            } else if (ros.getRunningArg("samesite", "strict").equals("lax")) {
                sm.setSameSite(HttpCookie.SameSite.LAX);
            } else if (ros.getRunningArg("samesite", "strict").equals("strict")) {
                sm.setSameSite(HttpCookie.SameSite.STRICT);
            } else {
                sm.setSameSite(HttpCookie.SameSite.STRICT);
            }
            // Runs after the samesite branch, so it sets the final secure-request-only value. With
            // samesite=none and samesitesecure=false, the cookie stays marked secure but
            // secure-request-only ends up false. Any value other than "false" gives true.
            if (ros.getRunningArg("samesitesecure", "true").equals("true")) {
                sm.setSecureRequestOnly(true);
            } else if (ros.getRunningArg("samesitesecure", "true").equals("false")) {
                sm.setSecureRequestOnly(false);
            } else {
                sm.setSecureRequestOnly(true);
            }
            sm.setMaxInactiveInterval(3600); // one hour
            servletHandler.setSessionHandler(sm);
            gzipHandler2.setHandler(servletHandler);

            // The same HandlerList instance serves both static contexts, so the rewrite rule, gzip
            // and resource base are identical for them.
            ctx.setHandler(handlers);
            ctx2.setHandler(handlers);
            contextcollection.addHandler(ctx);
            contextcollection.addHandler(ctx2);
            // The collection holds the two static contexts and the gzip-wrapped servlet context
            // that serves the remaining paths.
            contextcollection.addHandler(gzipHandler2);
            httpsServer.setHandler(contextcollection);
            if (httpsServer == null) {
                return false;
            }

            if (httpsServer != null) {
                try {
                    log.warn("HTTP Starting");
                    // A start failure, such as the port already being in use or an unreadable
                    // keystore, is logged and returns false. The server object stays in
                    // httpsServer.
                    httpsServer.start();
                } catch (Exception e) {
                    log.warn(e.fillInStackTrace());
                    log.warn("HTTP Startup Error" + e.getMessage());
                    return false;
                }
            }
        } catch (Exception e) {
            // Any other setup exception, for example a non-numeric httpsport, is logged as fatal
            // and reported as false.
            log.fatal("Exception " + getClass().getName() + ":", e);
            return false;
        }
        return true;
    }

    /**
     * No try surrounds the setup here. A missing httpport (null s) or a non-numeric port throws
     * out to the constructor, and only failures inside start() are turned into false.
     */
    private boolean startHTTP() {
        log.warn("startHTTP");
        String s=ros.runningargs.get("httpport");
int httpport;
// "name:8080" binds port 8080 and logs the part before the colon. A plain "8080" binds 8080
// directly.
if(s.contains(":")){
		String[] d=s.split(":");
		httpport= Integer.parseInt(d[1]);
		httpServer = new Server( httpport );
		log.warn("httpport:" + httpport + " " + d[0]);
	} else{
		httpport= Integer.parseInt(s);
		httpServer = new Server( httpport );
		log.warn("httpport:" + httpport );
	}	
	log.debug( httpServer );

	// Caps form bodies at 1,000,000 bytes, matching the HTTPS server.
	httpServer.setAttribute("org.eclipse.jetty.server.Request.maxFormContentSize", 1000000);
	ResourceHandler resource_handler = new ResourceHandler();
        resource_handler.setDirectoriesListed(false);
        resource_handler.setResourceBase(ros.runningargs.get("resourceLocation") + File.separator + "webapps" + File.separator + "static");

        HandlerList handlers = new HandlerList();
        GzipHandler gzipHandler1 = new GzipHandler();

        gzipHandler1.setMinGzipSize(25);
        gzipHandler1.setIncludedMethods("PUT", "POST", "GET");
        gzipHandler1.setIncludedMimeTypes("text/html",
            "text/plain",
            "text/xml",
            "text/css",
            "application/javascript",
            "text/javascript",
            "application/json"
        );

        GzipHandler gzipHandler2 = new GzipHandler();

        gzipHandler2.setMinGzipSize(25);
        gzipHandler2.setIncludedMethods("PUT", "POST", "GET");
        gzipHandler2.setIncludedMimeTypes("text/html",
            "text/plain",
            "text/xml",
            "text/css",
            "application/javascript",
            "text/javascript",
            "application/json"
        );

        gzipHandler1.setHandler(resource_handler);

        // Header addition subclass of rule.
        RewriteHandler rewriteHandler = new RewriteHandler();
        Rule rule = new Rule() {
            @Override
            public String matchAndApply(String target, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException {

                httpServletResponse.setHeader("Content-Security-Policy", ROS.ContentSecurityPolicystatic);
                return null;
            }
        };

        rewriteHandler.addRule(rule);

        rewriteHandler.setHandler(gzipHandler1);

        handlers.setHandlers(new Handler[]{rewriteHandler});

        // No MimeTypes is set on these contexts, so woff and woff2 use Jetty's default mappings
        // here rather than the ones added for HTTPS.
        ContextHandler ctx = new ContextHandler("/static");

        ctx.setMaxFormContentSize(1000000);
        ContextHandler ctx2 = new ContextHandler("/static/" + ros.getStartTime());
        ctx2.setMaxFormContentSize(1000000);

        ServletContextHandler servletHandler = new ServletContextHandler(ServletContextHandler.SESSIONS);
        servletHandler.setMaxFormContentSize(1000000);
        servletHandler.addServlet(new ServletHolder(new CWeb(ros)), "/*");
        servletHandler.addServlet(new ServletHolder(new CRestWeb(ros)), "/rest/*");

        SessionHandler sm = new org.eclipse.jetty.server.session.SessionHandler();
        // Uses the HTTP port where the HTTPS setup uses httpsport, so the two servers issue
        // differently named cookies. For example, port 8080 and start time 12345 append
        // "808012345" to the prefix.
        sm.setSessionCookie("JSESSIONIDAnuviewflow" + httpport + ros.startTime);
        // Same SameSite choice as for HTTPS, also logging which value was applied.
        if (ros.getRunningArg("samesite", "strict").equals("none")) {
            sm.setSameSite(HttpCookie.SameSite.NONE);
            sm.getSessionCookieConfig().setSecure(true);
            sm.setSecureRequestOnly(true);
            log.warn("samesite NONE");
        } else if (ros.getRunningArg("samesite", "strict").equals("lax")) {
            sm.setSameSite(HttpCookie.SameSite.LAX);
            log.warn("samesite lax");
        } else if (ros.getRunningArg("samesite", "strict").equals("strict")) {
            sm.setSameSite(HttpCookie.SameSite.STRICT);
            log.warn("samesite strict");
        } else {
            sm.setSameSite(HttpCookie.SameSite.STRICT);
            log.warn("samesite STRICT");
        }
        // As in startHTTPS, this runs last and sets the final secure-request-only value. With the
        // default "true", the session is only used on requests the server sees as secure.
        if (ros.getRunningArg("samesitesecure", "true").equals("true")) {
            sm.setSecureRequestOnly(true);
            log.warn("samesite samesitesecure true");
        } else if (ros.getRunningArg("samesitesecure", "true").equals("false")) {
            sm.setSecureRequestOnly(false);
            log.warn("samesite samesitesecure false");
        } else {
            sm.setSecureRequestOnly(true);
            log.warn("samesite samesitesecure true");
        }
        servletHandler.setSessionHandler(sm);

        ctx.setHandler(handlers);
        ctx2.setHandler(handlers);

        ContextHandlerCollection contextcollection = new ContextHandlerCollection();
        // Wrapped in gzipHandler2 with the same compression settings as the static files.
        gzipHandler2.setHandler(servletHandler);
        contextcollection.addHandler(ctx);
        contextcollection.addHandler(ctx2);
        contextcollection.addHandler(gzipHandler2);
        httpServer.setHandler(contextcollection);
        if (httpServer == null) {
            return false;
        }

        if (httpServer != null) {
            try {
                // Start failures are logged and return false, and httpServer still refers to the
                // unstarted server.
                httpServer.start();
            } catch (Exception e) {
                log.warn(e.fillInStackTrace());
                log.warn("HTTP Startup Error" + e.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * Registers the controller under its root. A second controller with the same root replaces the
     * first.
     */
    void addController(CControllerBase acontroller) {
        controllers.put(acontroller.root, acontroller);
    }

    /**
     * Looks only at paths[1]. With {"", "orders"} the controller registered as "orders" is
     * returned if present. A null array, an array shorter than two, or an unknown root falls back
     * to the "default" entry, and the result is null when nothing is registered under "default".
     */
    CControllerBase getController(String[] paths) {
        if (paths != null && paths.length > 1 && controllers.containsKey(paths[1])) {
            return controllers.get(paths[1]);

        }
        return controllers.get("default");
    }

    /**
     * Stops HTTP first, then HTTPS, inside one try, with exceptions logged with this class name.
     */
    void stop() {
        log.warn("stop");
        try {
            if (httpServer != null) {
                httpServer.stop();
            }
            if (httpsServer != null) {
                httpsServer.stop();
            }
        } catch (Exception e) {
            log.warn("Exception " + getClass().getName() + ":", e);
        }
        log.warn("stop done");
    }

    /**
     * Stops the current HTTPS server if one exists, logging any failure through java.util.logging.
     * It then calls startHTTPS, which builds a new Server and replaces the httpsServer field.
     */
    public void restartHTTPS() {
        if (httpsServer != null){
            try {
                httpsServer.stop();
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(CWebManager.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        startHTTPS();
    }
}
