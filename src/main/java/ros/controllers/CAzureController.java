/*
 * Switches collection, or the ignoring of unknown devices, for one Azure container. The container
 * is found by its numeric key across every account, and the reply holds both flags after the
 * change.
 */
package ros.controllers;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import ros.ROS;
import ros.cloud.azure.CAzureAccount;
import ros.cloud.azure.CAzureContainer;

/**
 * /rest/azure/collect and /rest/azure/ignore (key of the container, on: true or false).
 */
public class CAzureController extends CControllerBase {

	public CAzureController(ROS ros) {
		super(ros, "azure");
	}

	@Override
	public JSONObject rest(String[] paths, HttpServletRequest request) {
		String action = action(paths);
		if (!action.equals("collect") && !action.equals("ignore")) {
			return null;
		}
		// A missing or non-numeric key throws here, and a key that matches no container gives
		// null; on is false unless the parameter is "true" in any letter case.
		int key = Integer.parseInt(request.getParameter("key"));
		boolean on = Boolean.parseBoolean(request.getParameter("on"));
		for (CAzureAccount account : ros.azureAccounts) {
			for (CAzureContainer c : account.containers) {
				if (c.key == key) {
					if (action.equals("collect")) {
						c.updateState(ros.databaseManager, on);
					} else {
						c.updateIgnore(ros.databaseManager, on);
					}
					return new JSONObject().put("collect", c.doCollection).put("ignore", c.doIgnoreUnknown);
				}
			}
		}
		return null;
	}
}
