/*
 * Answers every request with 503, a Retry-After of five seconds and one plain-text line giving
 * when startup began, and marks the request handled so no later handler runs.
 */
package ros;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Answers every request while the back end starts, until CWebManager replaces the startup
 * servers.
 */
public class MyHandler extends AbstractHandler {
	ROS ros;

	public MyHandler(ROS ros) {
		this.ros = ros;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		response.setHeader("Retry-After", "5");
		response.setContentType("text/plain;charset=utf-8");
		// The time is formatted in the server's default time zone.
		response.getWriter().println("The back end is starting since " + CROSUtils.getDateLong(ros.getStartTime()));
		baseRequest.setHandled(true);
	}
}
