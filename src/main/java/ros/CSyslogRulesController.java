/*
 * Edits customer 0's syslog rules over REST and answers each successful change with the whole rule
 * list as strings.
 */
package ros;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import ros.controllers.CControllerBase;

/**
 * /rest/syslogrules/add (id, type, pattern, fields: {"field": group, ...}) and
 * /rest/syslogrules/remove (id). It lives in package ros because the rules' remove is
 * package-private.
 */
public class CSyslogRulesController extends CControllerBase {

	public CSyslogRulesController(ROS ros) {
		super(ros, "syslogrules");
	}

	@Override
	public JSONObject rest(String[] paths, HttpServletRequest request) {
		// getCustomer ignores its argument, so this is always the one loaded customer.
		CSyslogParserDefaultRules rules = ros.getCustomer(0).syslogRules;
		switch (action(paths)) {
		case "add":
			HashMap<String, Integer> fields = new HashMap<String, Integer>();
			// fields must be a JSON object of integers, e.g. {"srcip":1,"dstip":2}; a missing or
			// malformed parameter throws and CRestWeb answers 400.
			JSONObject f = new JSONObject(request.getParameter("fields"));
			for (String field : f.keySet()) {
				fields.put(field, f.getInt(field));
			}
			// The pattern is compiled here, so a bad regex, like a non-numeric id or type, throws
			// before the rule is added.
			rules.add(new CSyslogMatcherUser(Integer.parseInt(request.getParameter("id")), new CSyslogMatcher(request.getParameter("pattern"), Integer.parseInt(request.getParameter("type")), fields)));
			break;
		case "remove":
			rules.remove(Integer.parseInt(request.getParameter("id")));
			break;
		default:
			// An unknown action returns null, which CRestWeb turns into 404.
			return null;
		}
		JSONArray list = new JSONArray();
		for (CSyslogMatcherUser rule : rules.getMatchers()) {
			list.put(rule.toString());
		}
		return new JSONObject().put("rules", list);
	}
}
