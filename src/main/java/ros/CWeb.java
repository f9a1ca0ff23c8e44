/*
 * Serves HTML pages for GET requests: the controller chosen from the path segments fills a
 * Velocity context and returns a template name, which is rendered with the start time added.
 * initVelocity must run before the first request, because doGet uses the static engine it creates.
 */
package ros;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;

import ros.controllers.CControllerBase;

/**
 * Pages: the controller named by the first path segment fills a Velocity context and names its
 * template under resourceLocation/webapps.
 */
public class CWeb extends HttpServlet {
	static VelocityEngine velocity;
	ROS ros;

	public CWeb(ROS ros) {
		this.ros = ros;
	}

	public static void initVelocity() {
		velocity = new VelocityEngine();
		// The template root is the resourceLocation argument, "resources" by default, plus
		// webapps.
		velocity.setProperty("resource.loader.file.path", CCustomerData.ros.runningargs.get("resourceLocation") + File.separator + "webapps");
		// Every reference inserted into a template is HTML-escaped.
		velocity.setProperty("event_handler.reference_insertion.class", EscapeHtmlReference.class.getName());
		velocity.init();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String[] paths = request.getPathInfo() == null ? new String[0] : request.getPathInfo().split("/");
		CControllerBase controller = ros.webManager.getController(paths);
		VelocityContext context = new VelocityContext();
		// The controller may add to the context; no controller or a null template gives 404.
		String template = controller == null ? null : controller.page(paths, request, context);
		if (template == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Put after the controller ran, so it replaces any startTime the controller set.
		context.put("startTime", ros.getStartTime());
		response.setContentType("text/html;charset=utf-8");
		velocity.getTemplate(template, "UTF-8").merge(context, response.getWriter());
	}
}
