/*
 * Fills the status page template with the AWS connections, the containers of every Azure account,
 * and customer 0's application names and syslog matchers, then names status.vm for rendering.
 */
package ros.controllers;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.velocity.VelocityContext;

import ros.ROS;
import ros.cloud.azure.CAzureAccount;
import ros.cloud.azure.CAzureContainer;

/**
 * The status page at /: AWS connections, Azure containers, standard applications and syslog
 * rules.
 */
public class CDefaultController extends CControllerBase {

	public CDefaultController(ROS ros) {
		super(ros, "default");
	}

	@Override
	public String page(String[] paths, HttpServletRequest request, VelocityContext context) {
		// Any path with more than one segment returns null, meaning this controller has no such
		// page.
		if (paths.length > 1) {
			return null;
		}
		Vector<CAzureContainer> containers = new Vector<CAzureContainer>();
		for (CAzureAccount account : ros.azureAccounts) {
			containers.addAll(account.containers);
		}
		context.put("awsConnections", ros.awsmanager.getAwsConnections().values());
		context.put("azureContainers", containers);
		context.put("applications", ros.getCustomer(0).standardApplications.getApplicationNames());
		context.put("rules", ros.getCustomer(0).syslogRules.getMatchers());
		return "status.vm";
	}
}
