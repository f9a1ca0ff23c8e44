/*
 * Serves the standard-application REST actions on customer 0's list: "add" names a protocol and
 * port, "remove" deletes by the combined port-protocol key, and both reply with all current names
 * under "applications". Any other action returns null before anything changes.
 */
package ros.controllers;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import ros.Applications.CStandardApplications;
import ros.ROS;

/**
 * /rest/stdapps/add (protocol, port, name) and /rest/stdapps/remove (portprotocol).
 */
public class CStdAppsController extends CControllerBase {

	public CStdAppsController(ROS ros) {
		super(ros, "stdapps");
	}

	@Override
	public JSONObject rest(String[] paths, HttpServletRequest request) {
		CStandardApplications apps = ros.getCustomer(0).standardApplications;
		switch (action(paths)) {
		case "add":
			apps.addStdApplicationName(Integer.parseInt(request.getParameter("protocol")), Integer.parseInt(request.getParameter("port")), request.getParameter("name"));
			break;
		case "remove":
			apps.removeStdApplicationName(Integer.parseInt(request.getParameter("portprotocol")));
			break;
		default:
			return null;
		}
		return new JSONObject().put("applications", apps.getApplicationNames());
	}
}
