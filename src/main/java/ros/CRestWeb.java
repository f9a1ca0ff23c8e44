/*
 * Sends every request under its mapping, whatever the HTTP method, to the controller that
 * ros.webManager picks from the path segments, and writes that controller's JSON reply.
 */
package ros;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.controllers.CControllerBase;

/**
 * REST under /rest: /rest/<controller>/<action> answers the controller's JSON; an unknown
 * controller or action gives 404, a failing call 400.
 */
public class CRestWeb extends HttpServlet {
	private static final Logger log = Logger.getLogger("CRestWeb");
	ROS ros;

	public CRestWeb(ROS ros) {
		this.ros = ros;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Path info begins with "/", so the split array starts with an empty element before the
		// controller and action segments.
		String[] paths = request.getPathInfo() == null ? new String[0] : request.getPathInfo().split("/");
		CControllerBase controller = ros.webManager.getController(paths);
		JSONObject result;
		try {
			result = controller == null ? null : controller.rest(paths, request);
		} catch (Exception e) {
			log.warn(e, e.fillInStackTrace());
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// The error body is written with the 400 status already set; a null message becomes
			// the text "null".
			result = new JSONObject().put("error", String.valueOf(e.getMessage()));
		}
		// Reached with null only when there is no controller or it returned null, since a thrown
		// call has set result above.
		if (result == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		response.setContentType("application/json;charset=utf-8");
		response.getWriter().print(result.toString());
	}
}
