package ros.controllers;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;
import org.json.JSONObject;

import ros.ROS;

/**
 * A controller answers the paths whose first segment is its root, as a page (CWeb) or as REST
 * (CRestWeb). null means it has no such page or action.
 */
public abstract class CControllerBase {
	public String root;
	protected ROS ros;

	public CControllerBase(ROS ros, String root) {
		this.ros = ros;
		this.root = root;
	}

	public String page(String[] paths, HttpServletRequest request, VelocityContext context) {
		return null;
	}

	public JSONObject rest(String[] paths, HttpServletRequest request) throws Exception {
		return null;
	}

	protected static String action(String[] paths) {
		return paths.length > 2 ? paths[2] : "";
	}
}
