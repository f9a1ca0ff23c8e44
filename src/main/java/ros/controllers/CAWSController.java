/*
 * Maps the REST actions under the aws root onto the AWS connection manager and reads each action's
 * inputs from request parameters. add and remove answer {"result":"ok"}, validity and test return
 * the manager's JSON unchanged, and any other action returns null.
 */
package ros.controllers;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import ros.CROSUtils;
import ros.ROS;
import ros.cloud.CCloudConnectionManager;

import java.math.BigInteger;

/**
 * /rest/aws/add (name, api_key, api_secret, regions, ignore_unknown, vip_start), /rest/aws/remove
 * (name), /rest/aws/validity (api_key, api_secret, regions), /rest/aws/test (api_key, region).
 */
public class CAWSController extends CControllerBase {

	public CAWSController(ROS ros) {
		super(ros, "aws");
	}

	@Override
	public JSONObject rest(String[] paths, HttpServletRequest request) {
		CCloudConnectionManager manager = ros.awsmanager;
		switch (action(paths)) {
		case "add":
			// ignore_unknown must parse as a long and vip_start as an address, or the exception
			// leaves the method; the remaining arguments are fixed as zero, the current time, an
			// empty string and false.
			manager.addAWSConnection(request.getParameter("name"), request.getParameter("api_key"), request.getParameter("api_secret"), request.getParameter("regions"),
					Long.parseLong(request.getParameter("ignore_unknown")), CROSUtils.inet_atob(request.getParameter("vip_start")), BigInteger.ZERO, System.currentTimeMillis(), "", false);
			return new JSONObject().put("result", "ok");
		case "remove":
			manager.removeAWSConnection(request.getParameter("name"));
			return new JSONObject().put("result", "ok");
		case "validity":
			return manager.testConnectionValidity(request.getParameter("api_key"), request.getParameter("api_secret"), request.getParameter("regions"));
		case "test":
			return manager.getTestResults(request.getParameter("api_key"), request.getParameter("region"));
		default:
			return null;
		}
	}
}
